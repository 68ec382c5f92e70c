/*
 * The goods window, titled 商品. Steframe obtains its model from getStemodel, which builds a
 * Pub_goods_ste owned by this frame.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * The goods screen (Pub_goods_ste): the entity op 1007 whose query the goods classification
 * (npclient.classx.PubgoodsclassFrame) runs to pick goods.
 */
public class Pub_goods_frame extends Steframe {

	public Pub_goods_frame() throws HeadlessException {
		super("商品");
	}

	@Override
	protected CSteModel getStemodel() {
		// Each call builds a new model with this frame as its owner.
		return new Pub_goods_ste(this);
	}
}
