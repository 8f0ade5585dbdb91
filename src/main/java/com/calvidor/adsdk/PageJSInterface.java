package com.calvidor.adsdk;

/**
 * 与WebView中JS交互的接口
 * 
 */
public interface PageJSInterface {
	// 通过JS获取地址簿信息
	void adwoDoGetAddressBookInfo(String phonenumbers);

	// 通过JS获取相机关联的图片信息
	void adwoFetchCameraAssociatedImageInfo(String photos);

	// 通过JS获取日历事件信息
	void adwoDoGetCalendarEventInfo(String events);

	// 通过JS获取提醒信息
	void adwoDoGetReminderInfo(String reminders);

	// 通过JS获取新浪微博信息
	void adwoSinaWeiboInfo(String weibo);
}
