package com.qq.thessian.burlap.client;

/**
 * 
 * 通过Burlap接口获取服务层的返回meta信息
 */
public interface BurlapMetaInfoAPI {
	   /**
	    * get the burlap response meta attribute
	    *   
	    * 接口用于获取服务器返回的数据头信息
	    */
	   Object _burlap_getAttribute(String name);
}
