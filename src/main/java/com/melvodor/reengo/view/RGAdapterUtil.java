/*
 * Turns a list of users into rows for a sectioned list. Each row pairs the view class that should
 * draw it with the data for that view. A header row is inserted whenever the upper-cased first
 * letter of the last name changes.
 */
package com.melvodor.reengo.view;

import com.melvodor.reengo.collection.RGPair;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.ArrayList;
import java.util.List;

public class RGAdapterUtil {
    private static RGAdapterUtil _instance = new RGAdapterUtil();
	
	/**
	 * プライベートコンストラクタ
	 */
	private RGAdapterUtil() {

	}
	
	/**
	 * インスタンスを取得する
	 */
    public static RGAdapterUtil getInstance() {    	
    	return _instance;
    }
	
	public List<RGPair<Class<?>, Object>> createIndex(List<RGFacebookUserValue> users, Class<?> contentsClass) {
		List<RGPair<Class<?>, Object>> result = new ArrayList<RGPair<Class<?>, Object>>();
		// A first letter is never the empty string, so the first user always gets a header.
		String indexChar = "";
		for (RGFacebookUserValue model : users) {
			// Headers follow the input order, so users must already be sorted by last name, and
			// each last name needs at least one character for substring(0, 1). For example, Abe,
			// Ito, Iwata gives A, Abe, I, Ito, Iwata.
			if (!model.getLastName().substring(0, 1).toUpperCase().equals(indexChar)) {
				indexChar = model.getLastName().substring(0, 1).toUpperCase();
				
				RGPair<Class<?>, Object> pair = new RGPair<Class<?>, Object>();
				pair.setCar(RGIndexLineView.class);
				pair.setCdr(indexChar);
				result.add(pair);
			}
			RGPair<Class<?>, Object> pair = new RGPair<Class<?>, Object>();
			pair.setCar(contentsClass);
			pair.setCdr(model);
			result.add(pair);
		}		
		return result;
	}
}
