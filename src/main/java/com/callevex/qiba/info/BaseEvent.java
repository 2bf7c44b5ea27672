package com.callevex.qiba.info;

/**
 * 所有事件的基类
 */
public class BaseEvent {
}
