/*
 * Lays out parameter input panes on a dotted grid. When design mode is on, the user selects a pane
 * with the mouse and can move it or stretch its right or bottom edge by dragging, or nudge and
 * resize it with the arrow keys. The state is two index-aligned vectors: dragablepanes holds the
 * components and posinfos their rectangles, and the custom layout manager copies each rectangle
 * onto the pane at the same index. Every edit writes the rectangle, rounds it with snapToGrid at
 * the spinner's current grid size, then relays out and repaints. With design mode off, the grid,
 * the selection frame and all editing are disabled.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 支持拉伸， 支持移动的panel画板。
 * 
 * 支持网格定制。
 * 支持对齐到网格。
 */
@SuppressWarnings({ "serial" })
public class DragableDesignPane extends JPanel {

	// Drag modes chosen in mousePressed; dragMode holds one of these, or the empty string when no
	// drag is under way, and is compared with equals.
	static String MOVE_MODE = "move";
	static String RIGHT_MODE = "right";
	static String BOTTOM_MODE = "bottom";
	// Parallel to posinfos: index i in both refers to the same parameter, so every add or remove
	// must touch both vectors together, as addParam and clear do.
	Vector<Dragablepane> dragablepanes = new Vector<Dragablepane>();
	Vector<Posinfo> posinfos = new Vector<Posinfo>();

	private JSpinner gridSpinner;
	Color gridColor = new Color(120, 120, 130);
	private GridPanel gridPanel;
	// Index into both vectors of the pane the mouse last hit, or -1 for none; key edits and the
	// selection frame use it.
	private int selectedIndex = -1;
	// Snapshots taken in mousePressed: drag offsets are always measured from the press point and
	// applied to the position or size at press time, so snapping on each drag event does not add
	// up rounding error.
	Point dragStartPoint;
	Point moveOrigin;
	Dimension startSize;
	String dragMode = "";
	// Gates grid drawing, mouse editing and key edits; every handler reads it live.
	boolean designModel = false;
	private Component toolbar;

	public DragableDesignPane() {
		setLayout(new BorderLayout());
		toolbar = createToolbar();
		add(toolbar, BorderLayout.NORTH);
		gridPanel = new GridPanel();
		add(gridPanel, BorderLayout.CENTER);
	}

	private Component createToolbar() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.add(new JLabel("网格大小"));
		// Grid size starts at 5 pixels and the spinner allows 2 to 20 in steps of 1; the value is
		// read fresh wherever a grid size is needed.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(5, 2, 20, 1);
		spinnerModel.addChangeListener(new GridSizeListener());
		gridSpinner = new JSpinner(spinnerModel);
		panel.add(gridSpinner);
		panel.setPreferredSize(new Dimension(300, 30));
		return panel;
	}

	class GridSizeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// Only redraws the dots at the new spacing; rectangles already placed are not
			// re-snapped until they are next edited.
			gridPanel.validate();
			gridPanel.repaint();
		}
	}

	class GridPanel extends JPanel {

		GridPanel() {
			setOpaque(true);
			// The custom layout places each child at its stored rectangle instead of arranging
			// children itself.
			setLayout(new GridLayoutManager());
			// Focusable so the key bindings below can fire; the mouse handler requests focus on
			// click and drag.
			setFocusable(true);
			DragMouseAdapter mouseHandler = new DragMouseAdapter();
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
			bindKeys();
		}

		void bindKeys() {
			// The ancestor map lets these bindings fire while the grid panel or a pane inside it
			// holds focus. Plain arrows move the selected pane one grid step; Shift with up or
			// left shrinks height or width, and Shift with down or right grows it.
			InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0,false);
			inputMap.put(ks,"up");
			getActionMap().put("up",  (new AbstractAction("up") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveUp();
                }
            }));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,KeyEvent.SHIFT_MASK,false),"vkupshit");
			getActionMap().put("vkupshit",  (new AbstractAction("vkupshit") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    shrinkHeight();
                }
            }));
			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0,false), "vkdown");
			getActionMap().put("vkdown",  (new AbstractAction("vkdown") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveDown();
                }
            }));
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,KeyEvent.SHIFT_MASK,false), "vkdownshit");
			getActionMap().put("vkdownshit",  (new AbstractAction("vkdownshit") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    growHeight();
                }
            }));
			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0,false), "vkleft");
			getActionMap().put("vkleft", new AbstractAction("vkleft") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveLeft();
                }
            });
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,KeyEvent.SHIFT_MASK,false), "vkleftshift");
			getActionMap().put("vkleftshift", new AbstractAction("vkleftshift") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    shrinkWidth();
                }
            });
			
			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0,false), "vkright");
			getActionMap().put("vkright", new AbstractAction("vkright") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveRight();
                }
            });
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,KeyEvent.SHIFT_MASK,false), "vkrightshift");
			getActionMap().put("vkrightshift", new AbstractAction("vkrightshift") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    growWidth();
                }
            });
		}

		/**
		 * Widens by one grid step, then rounds the width to the grid; e.g. with grid 5, width 42
		 * becomes 47, which snaps to 45. Like the other key edits, it does nothing outside design
		 * mode or with no selection.
		 */
		private void growWidth() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.width += gridsize;					
			if (posinfo.rect.x < 0) {
				posinfo.rect.x = 0;
			}
			posinfo.rect.width = snapToGrid(posinfo.rect.width);
			refreshSelected();

			
		}

		/**
		 * Shifts right one grid step and snaps; from an on-grid x this is exactly one step, e.g.
		 * with grid 5, x 40 goes to 45.
		 */
		protected void moveRight() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.x += gridsize;					
			if (posinfo.rect.x < 0) {
				posinfo.rect.x = 0;
			}
			posinfo.rect.x = snapToGrid(posinfo.rect.x);
			refreshSelected();
		}



		/**
		 * Width is held at 10 or more before snapping; with grid 5, width 12 becomes 7, is raised
		 * to 10, and stays 10 after the snap.
		 */
		protected void shrinkWidth() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.width -= gridsize;					
			if (posinfo.rect.width < 10) {
				posinfo.rect.width = 10;
			}
			posinfo.rect.width = snapToGrid(posinfo.rect.width);
			refreshSelected();
		}

		/**
		 * Clamps x at 0 before snapping, so a pane at the left edge stays at 0.
		 */
		protected void moveLeft() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.x -= gridsize;					
			if (posinfo.rect.x < 0) {
				posinfo.rect.x = 0;
			}
			posinfo.rect.x = snapToGrid(posinfo.rect.x);
			refreshSelected();
		}

		protected void growHeight() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.height += gridsize;					
			if (posinfo.rect.height < 10) {
				posinfo.rect.height = 10;
			}
			posinfo.rect.height = snapToGrid(posinfo.rect.height);
			refreshSelected();
		}

		protected void moveDown() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.y += gridsize;					
			if (posinfo.rect.y < 0) {
				posinfo.rect.y = 0;
			}
			posinfo.rect.y = snapToGrid(posinfo.rect.y);
			refreshSelected();
		}

		/**
		 * Same floor of 10 as shrinkWidth, applied before the snap.
		 */
		private void shrinkHeight() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.height -= gridsize;					
			if (posinfo.rect.height < 10) {
				posinfo.rect.height = 10;
			}
			posinfo.rect.height = snapToGrid(posinfo.rect.height);
			refreshSelected();
		}

		/**
		 * The clamp to 0 keeps the pane below the panel's top edge.
		 */
		void moveUp() {
			if(!designModel){
				return ;
			}
			if(selectedIndex < 0){
				return ;
			}

			int gridsize = (Integer)gridSpinner.getValue();
			Posinfo posinfo = posinfos.get(selectedIndex);
			posinfo.rect.y -= gridsize;					
			if (posinfo.rect.y < 0) {
				posinfo.rect.y = 0;
			}
			posinfo.rect.y = snapToGrid(posinfo.rect.y);
			refreshSelected();
		}



		@Override
		public void paint(Graphics g) {
			// Children are painted first, so the grid dots land on top of the panes as well as on
			// the background.
			super.paint(g);
			Dimension dim = this.getSize();
			if(designModel){
				g.setColor(gridColor);
				int sep = (Integer) gridSpinner.getValue();
				// One-pixel dot at every multiple of the grid size, matching the positions
				// snapToGrid produces.
				for (int x = 0; x < dim.width; x += sep) {
					for (int y = 0; y < dim.height; y += sep) {
						g.fillRect(x, y, 1, 1);
					}
				}
				if (selectedIndex >= 0 && selectedIndex < dragablepanes.size()) {
					dragablepanes.get(selectedIndex);
					Posinfo info = posinfos.get(selectedIndex);
					Graphics2D g2 = (Graphics2D)g;
					Stroke oldStroke = g2.getStroke();
					Stroke stroke = new BasicStroke(2);
					g2.setColor(Color.black);
					g2.setStroke(stroke);
					// The frame is drawn 2 pixels outside the rectangle with a 2-pixel stroke, so
					// it surrounds the pane rather than covering its edge.
					g2.drawRect(info.rect.x-2, info.rect.y-2, info.rect.width+4, info.rect.height+4);
					g2.setStroke(oldStroke);
				}
			}
		}
	}

	class GridLayoutManager implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// Fixed preferred size, whatever the number or placement of panes; getMaxsize computes
			// the actual extent.
			return new Dimension(1280, 1024);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(100, 30);
		}

		@Override
		public void layoutContainer(Container parent) {
			// Bounds come only from posinfos, so on every layout each pane's size is overwritten
			// by its stored rectangle.
			for (int i = 0; i < dragablepanes.size(); i++) {
				Dragablepane drag = dragablepanes.get(i);
				Posinfo pos = posinfos.get(i);
				drag.setBounds(pos.rect.x, pos.rect.y, pos.rect.width, pos.rect.height);
			}
		}
	}

	class DragMouseAdapter extends MouseAdapter {


		@Override
		public void mouseClicked(MouseEvent e) {
			// Clicking gives the grid panel focus so the arrow-key bindings start working; this
			// runs even outside design mode.
			gridPanel.requestFocus();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if(!designModel){
				return ;
			}
			// Reset so a press that hits no pane leaves no drag active; selectedIndex keeps its
			// previous value in that case.
			dragMode = "";
			int pointx = e.getPoint().x;
			int pointy = e.getPoint().y;
			// Panes are tested in insertion order and the first hit wins. For each pane, the
			// right-edge strip (4 pixels either side, within the pane's height) is checked before
			// the bottom strip, and that before the interior, so a press in the bottom-right
			// corner resizes width. Example: for a pane at x 20 with width 100, a press at x 116
			// through 123 inside its height starts a right-edge resize.
			for (int i = 0; i < dragablepanes.size(); i++) {
				Dragablepane label = dragablepanes.get(i);
				Posinfo pos = posinfos.get(i);
				if (pointy >= pos.rect.y && pointy < pos.rect.y + pos.rect.height) {
					if (pointx >= pos.rect.x + pos.rect.width - 4 && pointx < pos.rect.x + pos.rect.width + 4) {
						dragMode = RIGHT_MODE;
						selectedIndex = i;
						dragStartPoint = e.getPoint();
						startSize = new Dimension(pos.rect.width, pos.rect.height);
						repaint();
						break;
					}
				}
				// The bottom strip reaches 4 pixels below the pane, so the edge can be grabbed
				// from just outside it.
				if (pointy >= pos.rect.y + pos.rect.height - 4 && pointy < pos.rect.y + pos.rect.height + 4) {
					if (pointx >= pos.rect.x && pointx < pos.rect.x + pos.rect.width) {
						dragMode = BOTTOM_MODE;
						selectedIndex = i;
						dragStartPoint = e.getPoint();
						startSize = new Dimension(pos.rect.width, pos.rect.height);
						repaint();
						break;
					}
				}
				if (pos.rect.contains(pointx, pointy)) {
					dragMode = MOVE_MODE;
					selectedIndex = i;
					dragStartPoint = e.getPoint();
					moveOrigin = new Point(pos.rect.x, pos.rect.y);
					repaint();
					break;
				}
			}

		}


		@Override
		public void mouseDragged(MouseEvent e) {
			if(!designModel){
				return ;
			}
			gridPanel.requestFocus();
			// A drag that began on empty space has an empty mode and changes nothing.
			if (selectedIndex < 0 || dragMode.equals("")) {
				return;
			}

			int difx = e.getPoint().x - dragStartPoint.x;
			int dify = e.getPoint().y - dragStartPoint.y;

			Posinfo pos = posinfos.get(selectedIndex);
			Dragablepane label = dragablepanes.get(selectedIndex);
			if (dragMode.equals(MOVE_MODE)) {

				// Example with grid 5: a pane pressed at origin (40, 40), with the mouse moved by
				// (7, -3), gives (47, 37), which snaps to (45, 35).
				pos.rect.x = moveOrigin.x + difx;
				pos.rect.y = moveOrigin.y + dify;

				if (pos.rect.x < 0) {
					pos.rect.x = 0;
				}
				if (pos.rect.y < 0) {
					pos.rect.y = 0;
				}
				pos.rect.x = snapToGrid(pos.rect.x);
				pos.rect.y = snapToGrid(pos.rect.y);

			} else if (dragMode.equals(RIGHT_MODE)) {
				int newwidth = startSize.width + difx;
				pos.rect.width = newwidth;
				// Widths at or under 10 are raised to 10 before snapping.
				if (pos.rect.width <= 10) {
					pos.rect.width = 10;
				}
				pos.rect.width = snapToGrid(pos.rect.width);

			} else if (dragMode.equals(BOTTOM_MODE)) {
				pos.rect.height = startSize.height + dify;
				if (pos.rect.height <= 10) {
					pos.rect.height = 10;
				}

				pos.rect.height = snapToGrid(pos.rect.height);
			} else {

				return;
			}
			// Relaying out the grid panel is what moves the pane on screen, since layoutContainer
			// copies the edited rectangle onto it.
			label.doLayout();
			label.repaint();
			gridPanel.doLayout();
			gridPanel.repaint();

		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if(!designModel){
				return ;
			}
			// Uses the same hit order as mousePressed, so the cursor shown matches the drag mode a
			// press would start; falls back to the default cursor when no pane is under the
			// pointer.
			int pointx = e.getPoint().x;
			int pointy = e.getPoint().y;
			for (int i = 0; i < dragablepanes.size(); i++) {
				Posinfo pos = posinfos.get(i);
				if (pointy >= pos.rect.y && pointy < pos.rect.y + pos.rect.height) {
					if (pointx >= pos.rect.x + pos.rect.width - 4 && pointx < pos.rect.x + pos.rect.width + 4) {
						gridPanel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						return;
					}
				}
				if (pointy >= pos.rect.y + pos.rect.height - 4 && pointy < pos.rect.y + pos.rect.height + 4) {
					if (pointx >= pos.rect.x && pointx < pos.rect.x + pos.rect.width) {
						gridPanel.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						return;
					}
				}
				if (pos.rect.contains(pointx, pointy)) {
					gridPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					return;
				}
			}
			gridPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}

	}

	// Rounds to the nearest multiple of the grid size, with ties going up: grid 5 turns 12 into 10
	// and 13 into 15, and grid 4 turns 6 into 8. This holds for non-negative input.
	int snapToGrid(int i) {
		int sep = (Integer) gridSpinner.getValue();
		int lower = i / sep * sep;
		int higher = lower + sep;
		if (i - lower < higher - i) {
			return lower;
		} else {
			return higher;
		}
	}


	// Removes panes from the front, keeping the two vectors aligned at every step, and drops the
	// selection; it does not relayout or repaint.
	public void clear() {
		selectedIndex = -1;
		dragMode = "";
		while(dragablepanes.size()>0){
			Dragablepane drag = dragablepanes.remove(0);
			gridPanel.remove(drag);
			posinfos.remove(0);
		}
	}

	// A parameter whose inputmethod is "sql" gets no pane; only its position is reset to the
	// origin. Otherwise the pane takes the current design flag at creation, so later
	// setDesignmodel calls do not reach panes already added. A null inputmethod throws
	// NullPointerException.
	public void addParam(RptparamWrap param, Posinfo posinfo,DBColumnDisplayInfo col) {
		if(param.inputmethod.equals("sql")){
			posinfo.rect.x =0;
			posinfo.rect.y = 0;
			return ;
		}
		Dragablepane label=new Dragablepane(param,col);
		label.setDesignmodel(designModel);
		dragablepanes.add(label);
		posinfos.add(posinfo);
		gridPanel.add(label);
	}



	// Shared tail of the key edits: relayout applies the changed rectangle to the selected pane,
	// then both are repainted.
	void refreshSelected(){
		if(selectedIndex < 0){
			return;
		}
		Dragablepane label = dragablepanes.get(selectedIndex);
		label.doLayout();
		label.repaint();
		gridPanel.doLayout();
		gridPanel.repaint();
	}

	public void onSaved() {
	}


	/**
	 * 参数查询操作的按钮
	 */
	JButton queryButton = null;

	public void addQuerybutton(JButton querybtn, Posinfo position) {
	}


	public boolean isDesignmodel() {
		return designModel;
	}


	// Turning design mode off removes the grid-size toolbar, and turning it back on does not
	// re-add it. Panes already added keep their own design flag.
	public void setDesignmodel(boolean designmodel) {
		this.designModel = designmodel;
		if(!designmodel && toolbar!=null){
			remove(toolbar);
		}
	}


	// Has an effect only once queryButton is non-null.
	public void setQuerybtnaction(AbstractAction queryaction) {
		if(queryButton!=null){
			queryButton.setAction(queryaction);
		}
	}

	public int onconfirm() {
		return 0;
	}
	// Passes the same map to every pane in vector order.
	public void buildParamsvalues(HashMap<String,String> valuemap){
		for(Dragablepane panel :dragablepanes){
			panel.buildParamsvalues(valuemap);
		}
	}
	// Hands the same map to every pane in vector order, each pane filling its own view from it.
	public void bindParamvalue2view(HashMap<String,String> valuemap){
		for(Dragablepane panel :dragablepanes){
			panel.bindParam2view(valuemap);
		}
	}


	// Takes the far right and bottom edges over all rectangles and adds a 50 by 30 margin; e.g.
	// panes ending at x 200 and y 100 give 250 by 130, and no panes give 50 by 30.
	public Dimension getMaxsize(){
		int maxx=0;
		int maxy=0;
		for (Posinfo pos:posinfos) {
			if(pos.rect.x+pos.rect.width >maxx){
				maxx=pos.rect.x+pos.rect.width;
			}
			if(pos.rect.y+pos.rect.height>maxy){
				maxy=pos.rect.y+pos.rect.height;
			}
		}
		return new Dimension(maxx+50,maxy+30);
	}


	// Returns the live vector itself, so a caller changing it also changes what layout and
	// hit-testing see, and can break its alignment with posinfos.
	public Vector<Dragablepane> getDragablelabels() {
		return dragablepanes;
	}

}
