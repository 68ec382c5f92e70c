/*
 * Save processor for the goods table. It gives SteProcessor a Pub_goods_ste model with no frame,
 * and the table name pub_goods.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * 保存商品单表(Pub_goods_ste,命令"pub_goods.保存")
 */
public class Pub_goods_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		// The model is built with a null frame because no window is involved here.
		return new Pub_goods_ste(null);
	}

	protected String getTablename() {
		return "pub_goods";
	}
}
