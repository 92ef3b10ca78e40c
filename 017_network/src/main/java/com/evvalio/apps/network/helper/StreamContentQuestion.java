package com.evvalio.apps.network.helper;

/**
 * 信息内容数据体(问答：发布问题和回复问题)
 */

public class StreamContentQuestion extends StreamContent {

}
