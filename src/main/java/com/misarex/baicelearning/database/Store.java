/*
 * Holds column-name constants, one nested class per table built by DatabaseHelper. Each class
 * implements BaseColumns, so its _ID matches the _id primary key that every table declares. These
 * strings must equal the names in DatabaseHelper's CREATE and ALTER statements, because the helper
 * builds its SQL from them and callers use them for ContentValues keys and selections.
 */
package com.misarex.baicelearning.database;

import android.provider.BaseColumns;

public class Store {

	public static class UserColumns implements BaseColumns {
		public static final String ACCOUNT = "account";
		public static final String PASSWORD = "password";//密码
		public static final String WEI_XIN = "wei_xin";//微信号
		public static final String PERSON_ID = "person_id";
		public static final String AVATAR = "avatar";//头像
		public static final String IS_REMEMBER_PASSWORD = "is_remember_password";//是否记住密码
		public static final String IS_AUTO_LOGIN = "is_auto_login";//是否自动登录
		public static final String NAME = "name";//姓名
		public static final String MAJOR_DEPARTMENT_DISPLAY = "major_department_display";//部门
		public static final String ORGANIZATION_DISPLAY = "organization_display";
		public static final String IS_DEALER = "is_dealer";
		public static final String USER_ROLE = "user_role";//用户角色
		public static final String CREATE_TIME = "create_time";
	}
	
	public static class CourseProgramCacheColumns implements BaseColumns {
		public static final String PROGRAM_ID = "program_id";//唯一标识号
		public static final String NAME = "name";//名称
		public static final String IMAGE_1 = "image1";//图片1
		public static final String IMAGE_2 = "image2";//图片2
		public static final String INFO = "info";
		public static final String TOTAL_SIZE = "total_size";//总容量
		public static final String CREATE_TIME = "create_time";
	}
	
	public static class CourseScheduleCacheColumns implements BaseColumns {
		public static final String PROGRAM_ID = "program_id";
		public static final String NAME = "name";
		public static final String SCHEDULE_ID = "schedule_id";
		public static final String URL = "url";
		public static final String FILE_SIZE = "file_size";//文件大小
		/**
		 * The constant's name differs from its value; "download_size" is the real column name.
		 */
		public static final String DOWNLOADED_SIZE = "download_size";//已下载大小
		/**
		 * A separate column from DOWNLOAD_STATE; both are integers defaulting to 0.
		 */
		public static final String STATE = "state";//下载状态
		/**
		 * This column comes from the ALTER TABLE step in DatabaseHelper.onCreate, not from the
		 * CREATE statement, and its name is spelled exactly as that step spells it.
		 */
		public static final String DOWNLOAD_STATE = "download_sate";
		public static final String CREATE_TIME = "create_time";
	}
	
	public static class NewsReadColumns implements BaseColumns {
		/**
		 * UNIQUE in its table, so each news id is recorded at most once and a second insert
		 * returns -1.
		 */
		public static final String NEWS_ID = "news_id";
		public static final String CREATE_TIME = "create_time";
	}
	
	public static class ExamInterruptColumns implements BaseColumns {
		public static final String PAPER_ID = "paper_id";
		public static final String EXAM_ID = "exam_id";
		public static final String CREATE_TIME = "create_time";
	}

}
