/*
 * Contract for models that build an object from an XML string.
 */
package com.pelnemex.guoqi.Model;

public interface DataModelInterface {
	Object ParseXMLModel(String xmlStr);
}
