package com.evvalio.apps.network.helper;

/**
 * 动态信息体
 */

public class StreamContentDynamic extends StreamContent {
	
}
