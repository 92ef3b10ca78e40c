package com.evvalio.apps.coe.pal.log.progressbar.model;

/**
 * 进度条缓存（ProgressBarCache）中的一项
 */
public class ProgressBarModel {
}
