/*
 * Holds a single process-wide version name in one eagerly created instance; init sets it and
 * getVersionName reads it.
 */
package com.melvodor.reengo.version;

public class RGVersion {
    private static RGVersion _instance = new RGVersion();
	private String _versionName;
		
	/**
	 * プライベートコンストラクタ
	 */
	private RGVersion() {

	}
	
	/**
	 * インスタンスを取得する
	 */
    public static RGVersion getInstance() {    	
    	return _instance;
    }
    
    public void init(String versionName) {
    	_versionName = versionName;
    }
	
	/**
	 * Returns null until init has run.
	 */
	public String getVersionName() {
		return _versionName;
	}
}
