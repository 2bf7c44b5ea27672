package com.callevex.qiba.info;

/**
 *<p>UI界面的数据对象，实现这个接口表示这个类的成员字段名字不能做混淆</p>
 */
public interface IgnoreProguard {
}
