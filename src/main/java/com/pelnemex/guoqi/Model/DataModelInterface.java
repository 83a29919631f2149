package com.pelnemex.guoqi.Model;

public interface DataModelInterface {
	Object PraseXMLModel(String xmlStr);
}
