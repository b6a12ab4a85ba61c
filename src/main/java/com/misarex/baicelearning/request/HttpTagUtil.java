/*
 * Defines integer tags, one per server request kind named in its comment, grouped into blocks by
 * feature area. Each block starts at a fixed hexadecimal base, and later constants add an offset
 * to an earlier one. As a result the values have gaps and do not follow declaration order.
 */
package com.misarex.baicelearning.request;

/**
 * Traced values: GET_STUDY_PATH_LIST is 1, so GET_OPTIONAL_SCHEDULE_LIST is 2 + 2 = 4 and
 * COUNT_PLAYED_NUM is 9 + 12 = 21. GET_MY_TRAIN_LIST is 0x51 = 81, GET_COMMON_APPLY_INFO 86 and
 * CHECK_IS_CAN_STUDY 89; both GET_STUDY_PATH (99) and CHECK_IS_CAN_EXAM (97) build on
 * CHECK_IS_CAN_STUDY. STUDY_COMPLETE is 0x11 = 17 and GET_PATH_SUMMARY is 19 + 84 = 103. The 33
 * values are currently distinct, but the compiler does not check this, so changing a base or
 * offset can silently collide. Changing GET_STATUS_TRAINEE shifts the eight constants chained from
 * it.
 */
public class HttpTagUtil {
    // #### 课程 ####
    // 获取能学的课程列表
    public static final int GET_STUDY_PATH_LIST = 0x1;
    // 获取能学的课程排期列表
    public static final int GET_STUDY_PATH_SCHEDULE_LIST = GET_STUDY_PATH_LIST + 1;
    // 获取自选排期
    public static final int GET_OPTIONAL_SCHEDULE_LIST = GET_STUDY_PATH_SCHEDULE_LIST + 2;
    // 获取排期课程列表信息
    public static final int GET_SCHEDULE_DETAIL = GET_OPTIONAL_SCHEDULE_LIST + 2;
    // 获取SCORM课件章节
    public static final int GET_SCORM_CHAPTERS = GET_SCHEDULE_DETAIL + 1;

    // 获取网站课程列表
    public static final int GET_REMOTE_LIST = GET_SCORM_CHAPTERS + 2;
    // 记录SCORM课件播放次数
    public static final int COUNT_PLAYED_NUM = GET_REMOTE_LIST + 12;

    // #### 培训管理 ####
    // 获取培训列表
    public static final int GET_TRAIN_LIST = 0x17;
    // 获取培训详情
    public static final int GET_TRAIN_DETAIL = GET_TRAIN_LIST + 2;

    // #### 培训申请 ####
    // #### 申请人 ####
    // 获取首页三个状态的列表数量
    public static final int GET_STATUS_TRAINEE = 0x21;
    // 删除准备申请
    public static final int DELETE_PREPARE_APPLY = GET_STATUS_TRAINEE +2;
    // 提交准备申请
    public static final int COMMIT_PREPARE_APPLY = DELETE_PREPARE_APPLY + 2;
    // 获取申请人列表
    public static final int GET_TRAINEES = COMMIT_PREPARE_APPLY + 2;
    // 获取培训的计划列表
    public static final int GET_PLAN_LIST = GET_TRAINEES + 2;
    // 更换在读计划，提交申请
    public static final int CHANGE_PLAN = GET_PLAN_LIST + 10;
    // 查看计划
    public static final int LOOK_PLAN = CHANGE_PLAN + 2;
    // 判断是否是培管
    public static final int CHECK_IS_TRAIN_MANAGER = LOOK_PLAN + 2;
    // 获取培管菜单
    public static final int GET_TRAIN_MANAGE_MENU = CHECK_IS_TRAIN_MANAGER + 2;
    // 获取某个培训下的申请人列表
    public static final int GET_TRAINEE_LIST = 0x41;
    // 重置密码
    public static final int RESET_PASSWORD = GET_TRAINEE_LIST + 2;
    // 以下为申请人功能使用
    // 申请人提交申请
    public static final int TRAINEE_APPLY_SUBMIT = RESET_PASSWORD + 2;
    // 申请人删除申请
    public static final int TRAINEE_APPLY_DELETE = TRAINEE_APPLY_SUBMIT + 2;
    // 申请人取消申请
    public static final int TRAINEE_APPLY_CANCEL = TRAINEE_APPLY_DELETE + 2;
    // #### 申请人 ####

    // #### 培管 ####
    // 获取申请的申请列表
    public static final int GET_MY_TRAIN_LIST = 0x51;
    // #### 培管 ####
    // 获取通用申请信息
    public static final int GET_COMMON_APPLY_INFO = GET_MY_TRAIN_LIST + 5;
    // 判断能否学习
    public static final int CHECK_IS_CAN_STUDY = GET_COMMON_APPLY_INFO + 3;
    // 获取可学的课程列表
    public static final int GET_STUDY_PATH = CHECK_IS_CAN_STUDY + 10;
    // 判断能否考试
    public static final int CHECK_IS_CAN_EXAM = CHECK_IS_CAN_STUDY + 8;
    // 获取所有学习路径
    public static final int GET_ALL_PATH = GET_MY_TRAIN_LIST + 2;
    // 获取学习路径详情
    public static final int GET_PATH_DETAIL = GET_STUDY_PATH + 2;
    // 标记学习路径课程 章节 或者 考试完成
    public static final int STUDY_COMPLETE = 0x11;
    // 获取首页轮播图
    public static final int GET_HOME_BANNER = STUDY_COMPLETE + 2;
    // 学习路径概况
    public static final int GET_PATH_SUMMARY = GET_HOME_BANNER + 84;

}
