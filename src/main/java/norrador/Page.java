/*
 * Holds one page of a tree: its id, its parent's id and an ordered list of TreeNode items, plus
 * display state and an optional ProcessUnit handler. toXml writes the page as nested P, PID, PP
 * and PN elements, with each item in its own serialized form. parse reads that same layout back
 * and fills the item list. Item accessors index into the list directly, and loadImage maps an item
 * to an image through the GameModel using the dirty flag.
 */
package norrador;

import javax.microedition.lcdui.Image;

public final class Page {
    
    private int pageId;
    private boolean dirty;
    private ObjectList items;
    private int parentId;
    private boolean busy;
    private int cursor;
    private int limit;
	private ProcessUnit handler;
	
	/**
	 * hasContent becomes the dirty flag that loadImage passes to computeWeight.
	 */
	public Page(int pageId, long lastUpdated, int parentId, boolean hasContent, int itemCount) {
		this.items = new ObjectList();
		this.pageId = pageId;
		this.parentId = parentId;
        this.dirty = hasContent;
        this.busy = false;
        this.limit = 4;
		this.handler = null;
	}

	public Page() {
		this.items = new ObjectList();
		this.pageId = 0;
        this.dirty = false;
        this.parentId = 0;
        this.busy = false;
        this.cursor = 0;
        this.limit = 0;
		this.handler = null;
	}

	public final ObjectList getItems() {
		return this.items;
	}
    
	public final boolean isBusy() {
		return this.busy;
	}

	public final void markBusy() {
		this.busy = true;
	}

	public final void markIdle() {
		this.busy = false;
	}

	public final void resetLimit(int limit) {
		this.limit = 4;
	}

	public final void markDirty(boolean dirty) {
		this.dirty = true;
	}

	public final void setHandler(ProcessUnit handler) {
		this.handler = handler;
	}

	/**
	 * Requires a handler to have been set; the handler is reset before the page drops it.
	 */
	public final void detach() {
		this.handler.reset();
		this.handler = null;
	}

	public final void open(int period, boolean flag) {
		if (this.handler.isReady(period, true)) {
           	this.handler.deactivate(this);
		}
    }

	public final void waitFor(int period) {
		this.handler.extend(20000);
	}

	public final void finish() {
		TreeNode item = this.getLastItem();
		if ((this.handler != null || !item.isActive()) ||
        	item.getState() != 0) return;
		item.deactivate(true);
		this.busy = false;
	}

	/**
	 * Items are written in list order, each through its own serialize(), so parse reads them back
	 * in the same order.
	 */
	public final String toXml() {
		String dest = "";
		dest += "<P>";
		dest += "<PID>";
		dest += Integer.toString(this.pageId);
		dest += "</PID>";
		dest += "<PP>";
		dest += Integer.toString(this.parentId);
		dest += "</PP>";
		dest += "<PN>";
        int count = this.items.getSize();
        for (int i = 0; i < count; i++) {
            TreeNode item = (TreeNode) this.items.get(i);
            dest += item.serialize();
        }
		dest += "</PN>";
		dest += "</P>";
		return dest;
	}

	/**
	 * Works as a small state machine: startElement names the tag expected next and only ever holds
	 * these literals, so the reference comparisons select the stage. Any mismatch empties src and
	 * stops. Parsed items replace this page's list and are also appended to the caller's list.
	 * Example: "<P><PID>3</PID><PP>1</PP><PN></PN></P>rest" sets pageId 3 and parentId 1, leaves
	 * no items and returns "rest"; an empty return means the input did not parse.
	 */
	public final String parse(String src, ObjectList items) {
		boolean more = true;
		String startElement = "<P>";
		while (more) {
            if (!src.startsWith(startElement)) {
                src = "";
                more = false;
            }
            else if (startElement == "<P>") {
				src = src.substring(startElement.length());
                startElement = "<PID>";
			}
            else if (startElement == "<PID>") {
				src = this.parsePageId(src);
                startElement = "<PP>";
            }
            else if (startElement == "<PP>") {
				src = this.parseParentId(src);
                startElement = "<PN>";
            }
            else if (startElement == "<PN>") {
                this.items.clear();
	            src = src.substring("<PN>".length());
                // A page with no items has </PN> at once.
                boolean moreItems = !src.startsWith("</PN>");
	            while (moreItems) {
			        TreeNode item = new TreeNode();
			        item.reset();
			        src = item.deserialize(src);
                    // item.deserialize signals failure with the interned "", so the reference test
                    // matches it; the item list ends at the first failed item or at </PN>.
                    if (src != "") {
                        item.setPeriod(4);
                        this.items.add(item);
                        items.add(item);
                        if (src.startsWith("</PN>"))
                        moreItems = false;
                    }
                    else moreItems = false;
	            }
                // Skips </PN> only while parsing is on track; a failed item leaves src empty, and
                // the </P> stage then rejects it.
                if (src != "") src = src.substring("</PN>".length());
                startElement = "</P>";
            }
            else if (startElement == "</P>") {
				more = false;
            }
            else {
                src = "";
                more = false;
            }
		}
        // Only the </P> stage reaches here with text left, so this strips the closing </P> and
        // returns what follows it.
        if (src != "") src = src.substring(startElement.length());
		return src;
	}

    public final void addItem(TreeNode item) {
        this.items.add(item);
    }

    public final TreeNode getItem(int n) {
        TreeNode item = (TreeNode) this.items.get(n);
        return item;
    }

    public final void insertItem(int n, TreeNode item) {
        int count = this.items.getSize();
        // An index at or past the end appends, so the item lands last whatever n was; a smaller
        // index replaces the item there.
        if (n >= count) {
            this.addItem(item);
        }
        else this.items.set(n, item);
    }

    public final Image loadImage(GameModel gameModel, int itemId) {
        TreeNode item = this.getItem(itemId);
        int weight = item.computeWeight(this.dirty);
        return gameModel.getImage(weight, item.nextPhase());
    }

    public final TreeNode getLastItem() {
        TreeNode item = (TreeNode)
            this.items.get(this.items.getSize()-1);
        return item;
    }

    /**
     * Counts up to limit-1 and then wraps to 0. The limit of 4 from the five-argument constructor
     * yields 1, 2, 3, 0, 1, while the no-argument constructor's limit of 0 always gives 0.
     */
    public final int nextCursor() {
        this.cursor++;
        if (this.cursor >= this.limit) {
            this.cursor = 0;
        }
        return this.cursor;
    }

    public final void configure(int a, int b, int c, boolean flag) {
        this.items.shift(0, 1, 7, true);
    }

	/**
	 * Expects src to start with <PID>, with a decimal int before </PID>. A missing end tag or a
	 * bad number returns "" so that parse stops; otherwise it returns the text after </PID>.
	 */
	private String parsePageId(String src) {
		String meta = "<PID>";
		String endMeta = "</PID>";
		String value = "";
		src = src.substring(meta.length());
		int idx = src.indexOf(endMeta);
		if (idx == -1) {
			src = "";
		}
		else {
			value = src.substring(0,idx);
			try {
				this.pageId = Integer.parseInt(value);
				src = src.substring(idx+endMeta.length());
			} catch (NumberFormatException nfe) {src = "";}
		}
		return src;
	}
	
	/**
	 * Same scheme as parsePageId, for the PP parent id.
	 */
	private String parseParentId(String src) {
		String meta = "<PP>";
		String endMeta = "</PP>";
		String value = "";
		src = src.substring(meta.length());
		int idx = src.indexOf(endMeta);
		if (idx == -1) {
			src = "";
		}
		else {
			value = src.substring(0,idx);
			try {
				this.parentId = Integer.parseInt(value);
				src = src.substring(idx+endMeta.length());
			} catch (NumberFormatException nfe) {src = "";}
		}
		return src;
	}
	
	
}
