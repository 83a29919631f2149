/*
 * Builds a data model by reflection from a class name given at run time.
 */
package com.pelnemex.guoqi.Service;

import com.pelnemex.guoqi.Model.DataModelInterface;

/**
 * 功能：自动加载model
 * 描述：动态加载Object
 */
public class SMGetDataFactory {

	public static DataModelInterface getInstance(String modelname) {
		DataModelInterface model = null;
		try {
			// Any failure prints a stack trace and yields null.
			model = (DataModelInterface) Class.forName(modelname).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

}
