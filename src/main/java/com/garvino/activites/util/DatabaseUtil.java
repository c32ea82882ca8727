/*
 * Stores address models in a private SQLite file and reads them back, newest first.
 * getDatabaseUtil creates one instance lazily and reuses it; the constructor opens the file and
 * creates the address table if it is missing. putAddress skips duplicates by saving the model's
 * hashCode in the addressHash column and checking for it through addressExist.
 */
package com.garvino.activites.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvino.activites.models.AddressInfoModel;

import java.util.ArrayList;

public class DatabaseUtil {
	private SQLiteDatabase database;
	/**
	 * Shared instance. closeDatabase and openDatabase act on it, so getDatabaseUtil must have run
	 * first.
	 */
	static DatabaseUtil databaseUtil=null;
	private DatabaseUtil(Context context) {
		database=context.openOrCreateDatabase("laipa.db", context.MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE if not exists address (_id INTEGER PRIMARY KEY AUTOINCREMENT, longitude DOUBLE, latitude DOUBLE, pointname VARCHAR, pointdetail VARCHAR, poicode VARCHAR, addressHash INTEGER )");
	}
	/*
	* 将地址信息存入数据库
	* */
	public boolean putAddress(AddressInfoModel addressInfoModel){
		boolean success=false;
		// Rejects null models, empty names, the fixed name "当前位置" and missing coordinates. Returns
		// true only when a new row was written.
		if ( addressInfoModel!=null  && !addressInfoModel.getPointName().isEmpty() && !addressInfoModel.getPointName().equals("当前位置") && addressInfoModel.getLatitude()!=null  && addressInfoModel.getLongitude()!=null ){
			//如果地址未重复
			if ( !addressExist(addressInfoModel) ){
				database.execSQL("INSERT INTO address VALUES (null,?, ?, ?, ?, ?, ?)",
						new Object[]{addressInfoModel.getLongitude(), addressInfoModel.getLatitude(), addressInfoModel.getPointName(),
								addressInfoModel.getPointDetail(),addressInfoModel.getPoiCode(),addressInfoModel.hashCode()});
				success=true;
			}
		}

		return success;
	}

	/*
	* 获取地址记录
	* */
	public ArrayList<AddressInfoModel> getAddressList(){
		ArrayList<AddressInfoModel> addressInfoModels = new ArrayList<AddressInfoModel>();
		// Descending _id puts the most recently inserted row first. Indices 1 to 5 follow the
		// table's column order, and addressHash is not read back. An empty table yields an empty
		// list.
		Cursor cursor=database.rawQuery("select * from address order by _id desc", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AddressInfoModel addressInfoModel = new AddressInfoModel();
			addressInfoModel.setLongitude(cursor.getDouble(1));
			addressInfoModel.setLatitude(cursor.getDouble(2));
			addressInfoModel.setPointName(cursor.getString(3));
			addressInfoModel.setPointDetail(cursor.getString(4));
			addressInfoModel.setPoiCode(cursor.getString(5));
			addressInfoModels.add(addressInfoModel);
			cursor.moveToNext();
		}
		cursor.close();
		return addressInfoModels;
	}

	/*
	* 检验此地址是否重复
	* */
	private boolean addressExist(AddressInfoModel addressInfoModel){
		int addressHashValue = addressInfoModel.hashCode();
		Cursor cursor = database.rawQuery("select addressHash from address where " + "addressHash=" + addressHashValue, null);
		boolean exists=false;
		if ( cursor.getCount() > 0){
			exists=true;
			cursor.close();
		}else{
			cursor.close();
		}
		return exists;
	}

	/*
	* 数据库实用类用于获取数据库的实例化对象
	* */
	public static DatabaseUtil getDatabaseUtil(Context context) {
		if ( databaseUtil==null ){
			// Keeping the application context means the singleton does not hold on to the caller's
			// Activity.
			databaseUtil=new DatabaseUtil(context.getApplicationContext());
		}
		return databaseUtil;
	}

	public void closeDatabase(){
		if ( !(databaseUtil==null) && databaseUtil.database.isOpen()){
			databaseUtil.database.close();
		}
	}

	public void openDatabase(Context context){
		// Reopens the file after closeDatabase, so call this before querying again.
		if ( ! databaseUtil.database.isOpen() ){
			databaseUtil.database=context.openOrCreateDatabase("laipa.db", context.MODE_PRIVATE, null);
		}

	}

}
