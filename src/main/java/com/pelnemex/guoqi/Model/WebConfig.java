/*
 * Serializable holder, with Lombok-generated accessors, for a web type, URL, title, parameter, and
 * right-button flag and resource id.
 */
package com.pelnemex.guoqi.Model;

import java.io.Serializable;

import lombok.Data;

@Data
public class WebConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mWebType;
	private String mWebURL;
	private String mWebTitle;
	private String mWebParam;
	private boolean mShowRightBtn;
	private int mRightBtnResId;
}
