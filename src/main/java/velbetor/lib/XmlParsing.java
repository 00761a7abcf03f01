/*
 * Builds a tree of XmlData.DataNode objects from the pull-parser events passed to start, text and
 * end, and getXmlData hands the tree out. depthSizeArray holds one count per open depth, so its
 * size equals the depth of the last start or end seen. Each node is linked into its parent once:
 * when its first child starts, or at its own end tag if it has no children. The parent is found by
 * walking down from nodeRoot through the last attached child at each level.
 */
package velbetor.lib;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XmlParsing extends XmlDataParser {
	/**
	 * Node being filled. start moves it to a new child or sibling, end moves it back to its
	 * parent, and text writes into it.
	 */
	XmlData.DataNode dataNode;
	XmlData.DataNode parentNode;
	int preview_depth = 0;
	/**
	 * Entry i counts the nodes attached at depth i+1 under the current path, so that entry minus
	 * one is the index of the last one.
	 */
	ArrayList<Integer> depthSizeArray = new ArrayList<Integer>();
	private XmlData xmlData = new XmlData();
	private static boolean isDebug = false;

	public XmlData getXmlData() {
		return xmlData;
	}

	@Override
	public void init(XmlPullParser parser) {
	}

	@Override
	public int checkTag(XmlPullParser parser) {
		return 0;
	}

	@Override
	public void start(XmlPullParser parser) {
		if (isDebug)
			MyLogger.log("[start] tag(" + parser.getName() + "), depth: "
					+ parser.getDepth() + ", depthArray size: "
					+ depthSizeArray.size() + ", attrs: "
					+ parser.getAttributeCount());
		int current_depth = parser.getDepth();

		// Going one level deeper means the pending node has children, so it is attached here
		// rather than at its end tag. E.g. in <a><b><c/>, the start of c (depth 3, size 2) adds b
		// under nodeRoot and raises entry 1 to 1.
		if (current_depth > depthSizeArray.size()) {
			// 進入下一層
			if (dataNode != null) {
				// 把dataNode加到上一層節點裡面
				if (current_depth == 2) {
					// 是root
					xmlData.nodeRoot = dataNode;
				} else if (current_depth == 3) {
					// 上一層是root
					if (xmlData.nodeRoot.nodeChildren == null)
						xmlData.nodeRoot.nodeChildren = xmlData
								.newNodeChildren();
					xmlData.nodeRoot.nodeChildren.indexAdd(dataNode);
				} else if (current_depth >= 4) {
					// 由現在的depth開始往前回溯算出正確的指標再把dataNode加進去
					// 回溯到root
					XmlData.DataNode ref = xmlData.nodeRoot;
					// 實際回溯動作
					for (int i = 2; i < current_depth - 1; i++)
						ref = ref.nodeChildren.get(depthSizeArray.get(i - 1) - 1);
					// 把dataNode加入
					if (ref.nodeChildren == null)
						ref.nodeChildren = xmlData.newNodeChildren();
					ref.nodeChildren.indexAdd(dataNode);
				}
				// 將現在的深度節點的個數+1
				depthSizeArray.set(current_depth - 2, depthSizeArray
						.get(current_depth - 2) + 1);
			}
			if (isDebug)
				MyLogger.log("new childNode");
			// The current node is passed to newDataNode, and a zero count is pushed for the level
			// just entered.
			dataNode = xmlData.newDataNode(dataNode);
			depthSizeArray.add(0);
		} else if (current_depth == depthSizeArray.size()) {
			// 同一層，需要new一個新的
			if (isDebug)
				MyLogger.log("new sibling (" + dataNode.parentNode.tag + ")");
			dataNode = xmlData.newDataNode(dataNode.parentNode);
		} else if (current_depth == (depthSizeArray.size() - 1)) {
			if (isDebug)
				MyLogger.log("new parent sibling");
			dataNode = xmlData
					.newDataNode(dataNode.parentNode.parentNode);
		}
		dataNode.tag = parser.getName();

		// 設定dataNode的內容
		if (parser.getAttributeCount() > 0) {
			dataNode.attributes = xmlData.newAttributes();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				XmlData.Attribute attr = xmlData.newAttribute();
				attr.name = parser.getAttributeName(i);
				attr.value = parser.getAttributeValue(i);
				dataNode.attributes.put(attr.name, attr);
			}
		}
	}

	@Override
	public void text(XmlPullParser parser) {
		if (isDebug)
			MyLogger.log("[text] tag(" + parser.getName() + "), data("
					+ parser.getText() + ")");
		dataNode.data = parser.getText();

	}

	@Override
	public void end(XmlPullParser parser) {
		if (isDebug)
			MyLogger.log("[end] tag(" + parser.getName() + "), depth: "
					+ parser.getDepth() + ", depthArray size: "
					+ depthSizeArray.size() + ", attrs: "
					+ parser.getAttributeCount());
		int current_depth = parser.getDepth();

		// Reached for a leaf, whose count entry was never popped. E.g. in <a><b/></a>, the end of
		// b (depth 2, size 2) adds b under nodeRoot and sets entry 1 to 1.
		if (current_depth == depthSizeArray.size()) {
			if (current_depth == 1) {
				// 是root
				xmlData.nodeRoot = dataNode;
			} else if (current_depth == 2) {
				// 上一層是root
				XmlData.DataNode ref = xmlData.nodeRoot;
				if (ref.nodeChildren == null)
					ref.nodeChildren = xmlData.newNodeChildren();
				ref.nodeChildren.indexAdd(dataNode);
			} else if (current_depth >= 3) {
				// 由現在的depth開始往前回溯算出正確的指標再把dataNode加進去
				// 回溯到root
				XmlData.DataNode ref = xmlData.nodeRoot;
				// 實際回溯動作
				for (int i = 2; i < current_depth; i++)
					ref = ref.getNodeChildren().get(
							depthSizeArray.get(i - 1) - 1);
				// 把dataNode加入
				if (ref.nodeChildren == null)
					ref.nodeChildren = xmlData.newNodeChildren();
				ref.nodeChildren.indexAdd(dataNode);
			}
			// 將現在的深度節點的個數+1
			depthSizeArray
					.set(current_depth - 1, depthSizeArray
							.get(current_depth - 1) + 1);

		} else if (current_depth == (depthSizeArray.size() - 1)) {
			if (isDebug)
				MyLogger.log("depth(" + current_depth + ") backward");
			if (dataNode.parentNode != null)
				dataNode = dataNode.parentNode;
			depthSizeArray.remove(current_depth);
		}
	}
}
