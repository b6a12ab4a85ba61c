package com.misarex.baicelearning.model;

/**
 * 课程播放方式，ordinal存于Schedule.support，0为不支持
 */
public enum ScheduleType {
	SCHEDULE_TYPE_NOT_SUPPORT, // 不支持手机学习
	SCHEDULE_TYPE_ONLINE, // 网页在线学习
	SCHEDULE_TYPE_VOICE, // 音频
	SCHEDULE_TYPE_OFFLINE // 视频加幻灯片
}
