/*
 * Single callback, made after a data bridge file is saved.
 */
package com.callebex.npserver.databridge.setup;

/**
 * 数据桥设置回调：DatabridgesetupPane保存数据桥文件后调用saved()
 */
public interface DatabridgesetupIF {
	void saved();
}
