package com.belmenia.sdk;

/**
 * The types of analytics events that CarnivalSDK offers out of the box
 */
enum EventType {
    /**
     * Used to signify a session event
     */
    TYPE_SESSION,

    /**
     * Used to signify a custom event
     */
    TYPE_CUSTOM
}
