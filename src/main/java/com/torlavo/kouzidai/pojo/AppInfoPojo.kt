package com.torlavo.kouzidai.pojo

/**
 * @describe 从服务等获取到的App信息*/
data class AppInfoPojo(
//  app链接，官方链接
  val apple_link: String,
  val id: Int,
  val app_name: String,
//  app状态
  val state: Int,
//  包名
  val bundle_id: String,
  val app_ver: String,
  val build_ver: Int,
  val build: Int,
//  初始APP加载的url
  val init_url: String,
//  备用h5
  val h5_link: String,
  val apple_id: Any,
  val app_account_id: Any,
  val createdAt: String,
  val updatedAt: String,
  val deletedAt: Any
)
