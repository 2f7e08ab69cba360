/*
 * Three impression kinds, each carrying the code registerMessageImpression sends as event name.
 */
package com.belmenia.sdk;

public enum CarnivalImpressionType
{
	IMPRESSION_TYPE_STREAM_VIEW(2000),
	IMPRESSION_TYPE_DETAIL_VIEW(2001),
	IMPRESSION_TYPE_IN_APP_VIEW(2002);

	private int code;
	CarnivalImpressionType(int code)
	{
		this.code = code;
	}
	protected int getCode()
	{
		return code;
	}

}
