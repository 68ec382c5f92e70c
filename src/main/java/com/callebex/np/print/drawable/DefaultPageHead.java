/*
 * A 40-unit-high page header holding one label: the title in bold 20-point 宋体, placed at (40, 3)
 * in a 300×30 box.
 */
package com.callebex.np.print.drawable;

import java.awt.Font;

public class DefaultPageHead extends PageHeadFoot {
	String title;
	Font titleFont = new Font("宋体", Font.BOLD, 20);// 标题字体
	public DefaultPageHead(PReport report, String title) {
		super(report);
		this.title = title;
		height = 40;// 高度

		// label，标题是双引号
		PLabelCell lb = new PLabelCell(report, "\"" + title + "\"");
		lb.setX(40);
		lb.setY(3);
		lb.setWidth(300);
		lb.setHeight(30);
		lb.setFont(titleFont);
		//添加到页头
		addLabelcell(lb);
	}

}
