package com.melvira.support.rxbus;

/*
* 消息基类，消息必须继承自这个基类
* */
public class RxBusMessage{
}
