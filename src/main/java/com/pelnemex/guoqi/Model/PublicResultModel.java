/*
 * Parses an XML result into a new model holding the Code, Msg, Result, UserId and PwdKey element
 * texts. Lombok @Data generates the accessors, equals, hashCode and toString. A missing element
 * becomes "", so every field is non-null when parsing succeeds.
 */
package com.pelnemex.guoqi.Model;

import com.androidquery.util.XmlDom;

import org.xml.sax.SAXException;

import lombok.Data;

@Data
public class PublicResultModel implements DataModelInterface {
	protected String Code;
	protected String Msg;
	protected String Result;
	protected String UserId;
	protected String PwdKey;

	@Override
	public PublicResultModel ParseXMLModel(String xmlStr) {
		// A fresh instance is filled and returned, so the receiver is used only to reach the
		// parser and is never changed.
		PublicResultModel model = new PublicResultModel();
		try {
			XmlDom xDom = new XmlDom(xmlStr);
			if (xDom.tag("Code") != null) {
				model.Code = xDom.tag("Code").text();
			} else {
				model.Code = "";
			}
			if (xDom.tag("Msg") != null) {
				model.Msg = xDom.tag("Msg").text();
			} else {
				model.Msg = "";
			}
			if (xDom.tag("Result") != null) {
				model.Result = xDom.tag("Result").text();
			} else {
				model.Result = "";
			}
			if (xDom.tag("UserId") != null) {
				model.UserId = xDom.tag("UserId").text();
			} else {
				model.UserId = "";
			}
			if (xDom.tag("PwdKey") != null) {
				model.PwdKey = xDom.tag("PwdKey").text();
			} else {
				model.PwdKey = "";
			}
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}
		return model;
	}

}
