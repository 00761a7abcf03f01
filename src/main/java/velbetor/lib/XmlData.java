/*
 * Holds a parsed XML document as a tree of DataNode objects under nodeRoot and answers path-style
 * queries on it. Each DataNode keeps its children in order in a DataNodes list. It also keeps a
 * keyDuplicatableMap from each child tag to the list positions holding that tag, so a lookup by
 * tag and occurrence number goes straight to a position. Rules have the form TAG or TAG{N},
 * optionally followed by "." and a further rule; the root-level methods match the first part
 * against the root tag and hand the rest to the root's children. Children added through
 * DataNodes.indexAdd keep the list and the map in step.
 */
package velbetor.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class XmlData {
	private String rule;
	/**
	 * Starts as a parentless node with an empty tag. The query methods read nodeRoot.tag, so they
	 * need a non-null root, which no longer holds after clear.
	 */
	public DataNode nodeRoot = new DataNode(null);
	
	public void printData() {
		MyLogger.log(MyLogger.getCallBy());
		
		if (nodeRoot!=null)
			nodeRoot.printData();
	}
	
	public void clear() {
		if (nodeRoot!=null) {
			// Empties the whole tree recursively before the root reference is dropped.
			nodeRoot.clear();
			nodeRoot = null;
		}
	}
	
	public Attribute newAttribute() { return new Attribute(); }
	public HashMap<String, Attribute> newAttributes() { return new HashMap<String, Attribute>(); }
	
	public DataNode newDataNode(DataNode parentNode) { return new DataNode(parentNode); }
	public DataNodes newNodeChildren() { return new DataNodes(); }

	/**
	 * @param node_select_rule 첫 filter 는 root node 의 tag 와 비교
	 * @return root 또는 선택된 child node 가 있는지 여부
	 */
	public boolean haveNode(String node_select_rule) {
		boolean b = false;
		if (node_select_rule!=null) {
			String[] select_filters = null;
			String targetTag = null;
			int index = 0;

			String rule = null;
			// Only the first "." splits the rule, so "doc.item{1}.name" gives the root filter
			// "doc" and the child rule "item{1}.name", which the child lookup splits again at its
			// own first ".".
			if (!node_select_rule.contains(".")) {
				rule = node_select_rule;
			} else {
				select_filters = new String[]{
						node_select_rule.substring(0, node_select_rule.indexOf(".")),
						node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())
				};
				rule = select_filters[0];
			}

			if (rule!=null) {
				// A "{" without a later "}" leaves targetTag null, so nothing matches; a
				// non-numeric index between the braces makes Integer.parseInt throw
				// NumberFormatException.
				if (!rule.contains("{")) {
					targetTag = rule;
				} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
					targetTag = rule.substring(0, rule.indexOf("{"));
					index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
				}
			}

			// Only the tag before any brace is compared with the root tag; when no child rule
			// follows, the root itself counts as a match.
			if (targetTag!=null && targetTag.equals(nodeRoot.tag)) {
				if (select_filters!=null && select_filters.length>1)
					b = nodeRoot.haveNodeChildNamed(select_filters[1]);
				else
					b = true;
			}
		}
		return b;
	}

	/**
	 * @param node_select_rule 첫 filter 는 root node 의 tag 와 비교
	 * @return 선택된 Node -> 결과가 없으면 null
	 */
	public DataNode queryNode(String node_select_rule) {
		DataNode node = null;
		if (node_select_rule!=null) {
			String[] select_filters = null;
			String targetTag = null;
			int index = 0;

			String rule = null;
			if (!node_select_rule.contains(".")) {
				rule = node_select_rule;
			} else {
				select_filters = new String[]{
						node_select_rule.substring(0, node_select_rule.indexOf(".")),
						node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())
				};
				rule = select_filters[0];
			}

			if (rule!=null) {
				if (!rule.contains("{")) {
					targetTag = rule;
				} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
					targetTag = rule.substring(0, rule.indexOf("{"));
					index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
				}
			}

			// Gives the node the child rule selects, or the root when the rule names only the
			// root, otherwise null.
			if (targetTag!=null && targetTag.equals(nodeRoot.tag)) {
				if (select_filters!=null && select_filters.length>1)
					node = nodeRoot.getNodeChildByTag(select_filters[1]);
				else
					node = nodeRoot;
			}
		}
		return node;
	}

	/**
	 * @param node_select_rule 첫 filter 는 root node 의 tag 와 비교
	 * @return 선택된 Node 들 (rule 이 null 이면 null)
	 */
	public DataNodes queryNodes(String node_select_rule) {
		DataNodes nodes = new DataNodes();
		// A null rule gives null, while a rule that matches nothing gives an empty list, so
		// callers must tell the two apart.
		if (node_select_rule==null) {
			nodes = null;
		} else {
			String[] select_filters = null;
			String targetTag = null;
			int index = 0;

			String rule = null;
			if (!node_select_rule.contains(".")) {
				rule = node_select_rule;
			} else {
				select_filters = new String[]{
						node_select_rule.substring(0, node_select_rule.indexOf(".")),
						node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())
				};
				rule = select_filters[0];
			}

			if (rule!=null) {
				if (!rule.contains("{")) {
					targetTag = rule;
				} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
					targetTag = rule.substring(0, rule.indexOf("{"));
					index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
				}
			}

			if (targetTag!=null && targetTag.equals(nodeRoot.tag)) {
				// With a child rule, every child sharing a plain tag can come back, not just one.
				if (select_filters!=null && select_filters.length>1)
					nodes = nodeRoot.getNodeChildrenByTag(select_filters[1]);
				else
					nodes.add(nodeRoot);
			}
		}
		return nodes;
	}

	
	public class Attribute {
		public String name = "";
		public String value = "";

		/**
		 * After clear both fields are null, so printData then logs "null=null".
		 */
		public void clear() {
			name = null;
			value = null;
		}
		
		public void printData() {
			MyLogger.log(name + "=" + value);
		}
	}
	
	public class DataNode {
		public HashMap<String, Attribute> attributes;
		public String data;
		public DataNodes nodeChildren;
		/**
		 * Maps each child tag to its positions in nodeChildren; indexAdd and indexRemove keep
		 * these positions matched to the list.
		 */
		public keyDuplicatableMap mapChildren;
		private String rule;
		public DataNode parentNode = null;
		public String tag = "";
		
		public DataNode(DataNode parentNode) {
			if (parentNode!=null)
				this.parentNode = parentNode;
		}

		public void printData() {
			MyLogger.log("=========");
			if (parentNode!=null)
				MyLogger.log("child of parent(" + parentNode.tag + ")");
			else
				MyLogger.log("Root node");

			if (tag!=null && tag.length()>0) MyLogger.log("tag: " + tag);
			if (data!=null)  MyLogger.log("data: " + data);
			
			if (attributes!=null) {
				Set<String> attribute_keys = attributes.keySet();
				for (String key: attribute_keys)
					attributes.get(key).printData();
			}

			if (nodeChildren!=null) {
				MyLogger.log("nodeChild size: " + nodeChildren.size() + ", map size: " + mapChildren.size());
				for (DataNode node : nodeChildren) {
					node.printData();
				}
			}
		}
		
		public void clear() {
			tag = null;
			data = null;
			
			// Children are cleared depth first before the list is dropped; tag and data end up
			// null on every node in the subtree.
			if (nodeChildren!=null) {
				for (DataNode node : nodeChildren) { 
					node.clear(); 
				}
				nodeChildren = null;
				if (mapChildren!=null) {
					mapChildren.clear();
				}
			}
			if (attributes!=null) {
				attributes.clear();
				attributes = null;
			}
		}
		
		public boolean haveAttributeNamed(String attr_name) {
			// A null or empty name always gives false, as does a node with no attributes map.
			if (attr_name!=null && attr_name.length()>0)
				return attributes!=null && attributes.containsKey(attr_name);
			else
				return false;
		}
		
		public String getAttributeValue(String attr_name) {
			// Returns null both when the attribute is missing and when its stored value is null.
			if (haveAttributeNamed(attr_name))
				return attributes.get(attr_name).value;
			else
				return null;
		}
		
		
		/**
		 * @param node_select_rule (rule : [NODE_NAME]{0:~,1:~,2:~,...} or [NODE_NAME].[NODE_NAME] or [NODE_NAME]{0:~,1:~,2:~,...}.[NODE_NAME])
		 * @return 선택된 Node 들 (결과가 없으면 비어있는 목록)
		 */
		public DataNodes getNodeChildrenByTag(String node_select_rule) {
			DataNodes children = new DataNodes(); 
			
			if (node_select_rule!=null) {
				String[] select_filters = null; // node_select_rule 로부터, 필터 목록 추출; {filter1(NODE 이름), filter2(Child NODE 이름)}
				String targetTag = null; // filter[0] 로부터 node 이름 추출
				int index = 0; // filter[0] 에서 선택된 index

				String rule = null; // child tag 선택 rule
				if (!node_select_rule.contains(".")) {  // case : 단일; [NODE_NAME]{N} or [NODE_NAME]
					rule = node_select_rule;
				} else { // case : filter 사용; [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
					select_filters = new String[]{
							node_select_rule.substring(0, node_select_rule.indexOf(".")),
							node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())			
					};
					rule = select_filters[0];
				}

				if (rule!=null) {
					if (!rule.contains("{")) {
						targetTag = rule;
					} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
						targetTag = rule.substring(0, rule.indexOf("{"));
						index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
					} 
				} 
				
				// haveNodeChildNamed(rule) checks only the first filter: that the tag exists and
				// that index is below its occurrence count, which keeps the get calls below in
				// range. Example: children [item, name, item] give the map item to [0, 2];
				// "item{1}" passes since 1 < 2 and picks nodeChildren.get(2), while "item{2}"
				// fails and an empty list comes back.
				if (targetTag!=null && haveNodeChildNamed(rule)) {
					DataNode pNode = nodeChildren.get(mapChildren.get(targetTag).get(index)); // index 번째 해당하는 tag 추출
					
					if (select_filters!=null && select_filters.length>1) { 
						// case : [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
						children = pNode.getNodeChildrenByTag(select_filters[1]);
					} else {
						
						// A plain TAG returns every child with that tag in the order they were
						// added, whereas TAG{N}, even TAG{0}, returns a single node.
						if (!rule.contains("{")) {  // case : [NODE_NAME] -> 해당하는 모든 node return
							ArrayList<Integer> arr = mapChildren.get(targetTag);
							for (Integer idx : arr) 
								children.add(nodeChildren.get(idx));
						} else {  // case : [NODE_NAME]{N} -> N번째 단일 node
							children.add(pNode);
						}
					}
				}
			} 
			
			return children;
		}
		
		public DataNodes getNodeChildren() {
			// Returns the node's own list, not a copy, or null when no child was ever set.
			return nodeChildren;
		}
		
		/**
		 * @param node_select_rule: filter -> node_rule:[NODE_NAME] or [NODE_NAME]{N} ; multi-filter -> filter.[NODE_NAME] or filter{N}.[NODE_NAME]
		 */
		public boolean haveNodeChildNamed(String node_select_rule) {
			boolean b = false;
			if (node_select_rule!=null) {
				String[] select_filters = null; // node_select_rule 로부터, 필터 목록 추출; {filter1(NODE 이름), filter2(Child NODE 이름)}
				String targetTag = null; // filter[0] 로부터 node 이름 추출
				int index = 0; // filter[0] 에서 선택된 index

				String rule = null; // child tag 선택 rule
				if (!node_select_rule.contains(".")) {  // case : 단일; [NODE_NAME]{N} or [NODE_NAME]
					rule = node_select_rule;
				} else { // case : filter 사용; [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
					select_filters = new String[]{
							node_select_rule.substring(0, node_select_rule.indexOf(".")),
							node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())			
					};
					rule = select_filters[0];
				}

				if (rule!=null) {
					if (!rule.contains("{")) {
						targetTag = rule;
					} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
						targetTag = rule.substring(0, rule.indexOf("{"));
						index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
					} 
				} 
				
				if (targetTag!=null) {
					// All four checks must hold; a tag whose positions were all removed stays in
					// the map with an empty list and fails the size test.
					if (nodeChildren!=null && mapChildren!=null && mapChildren.containsKey(targetTag) && index<mapChildren.get(targetTag).size()) {
						if (select_filters!=null && select_filters.length>1) { 
							// case : [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
							DataNode pNode = nodeChildren.get(mapChildren.get(targetTag).get(index));
							b = pNode.haveNodeChildNamed(select_filters[1]);
						} else {
							b = true;
						}
					}
				}
			}
			
			return b;
		}
		
		public DataNode getNodeChildByTag(String node_select_rule, int index) {
			// An index of 0 or below falls back to the plain rule, which selects occurrence 0; for
			// example ("item", 3) becomes "item{3}" and ("item", 0) becomes "item".
			if (index>0)
				return getNodeChildByTag(node_select_rule + "{" + index + "}");
			else
				return getNodeChildByTag(node_select_rule);
		}
		
		
		public DataNode getNodeChildByTag(String node_select_rule) {
			DataNode pNode = null;
			
			if (node_select_rule!=null) {
				String[] select_filters = null; // node_select_rule 로부터, 필터 목록 추출; {filter1(NODE 이름), filter2(Child NODE 이름)}
				String targetTag = null; // filter[0] 로부터 node 이름 추출
				int index = 0; // filter[0] 에서 선택된 index

				String rule = null; // child tag 선택 rule
				if (!node_select_rule.contains(".")) {  // case : 단일; [NODE_NAME]{N} or [NODE_NAME]
					rule = node_select_rule;
				} else { // case : filter 사용; [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
					select_filters = new String[]{
							node_select_rule.substring(0, node_select_rule.indexOf(".")),
							node_select_rule.substring(node_select_rule.indexOf(".")+1, node_select_rule.length())			
					};
					rule = select_filters[0];
				}

				if (rule!=null) {
					if (!rule.contains("{")) {
						targetTag = rule;
					} else if (rule.contains("{") && rule.contains("}") && rule.indexOf("}")>rule.indexOf("{")) {
						targetTag = rule.substring(0, rule.indexOf("{"));
						index = Integer.parseInt(rule.substring(rule.indexOf("{")+1, rule.indexOf("}")));
					} 
				} 
				
				// The result is null as soon as any level of the path finds nothing; each "." part
				// descends one level through the recursive call.
				if (targetTag!=null && haveNodeChildNamed(rule)) {
					pNode = nodeChildren.get(mapChildren.get(targetTag).get(index)); // index 번째 해당하는 tag 추출
					
					if (select_filters!=null && select_filters.length>1) { 
						// case : [NODE_NAME].[NODE_NAME] or [NODE_NAME]{N}.[NODE_NAME]
						pNode = pNode.getNodeChildByTag(select_filters[1]);
					}
				}
			} 
			
			return pNode;
		}
		
		public boolean isRoot() {
			// Also true for any node whose tag equals the root tag, even when that node has a
			// parent.
			return parentNode==null || (nodeRoot!=null && tag.equals(XmlData.this.nodeRoot.tag));
		}
		
		public Set<String>getChildrenTagSet() {
			return mapChildren!=null ? mapChildren.keySet() : null;
		}
		
		private String getCheckedVal(String data, String desiredVal) {
			// The literal text "(null)" counts as no value. A non-null desiredVal acts as a
			// filter: getCheckedData("yes") gives "yes" only when data equals "yes", otherwise
			// null.
			if (data==null || data.equals("(null)")) return null;
			if (desiredVal!=null && !desiredVal.equals(data)) return null;
			return data;
		}
		
		public String getCheckedData(String desiredVal) {
			return getCheckedVal(data, desiredVal);
		}
		
		public String getCheckedData() {
			return getCheckedVal(data, null);
		}
		
		public String getCheckedAttributeValue(String attr_name, String desiredVal) {
			return getCheckedVal(getAttributeValue(attr_name), desiredVal);
		}
		
	
	}
	
	
	public class DataNodes extends ArrayList<DataNode> {
		
		/**
		 * Must be called on the parent's own nodeChildren list, because the position recorded is
		 * that list's size before the add, which is the index the node then takes. A node with no
		 * parent is appended without indexing.
		 */
		public boolean indexAdd(DataNode dataNode) {
			if (dataNode.parentNode!=null) {
				if (dataNode.parentNode.mapChildren==null)
					dataNode.parentNode.mapChildren = new keyDuplicatableMap();
				
				dataNode.parentNode.mapChildren.put(dataNode.tag, dataNode.parentNode.nodeChildren.size());
			}
			
			return super.add(dataNode);
		}
		
		
		public DataNode indexRemove(int idx) {
			// Example: children [a, b, a] with map a to [0, 2] and b to [1]; removing index 1
			// leaves b mapped to an empty list and shifts a to [0, 1].
			DataNode rm_node = get(idx);
			if (rm_node.parentNode!=null) {
				rm_node.parentNode.mapChildren.indexRemove(rm_node.tag, idx);
				// later children move up one place
				for (ArrayList<Integer> idxs : rm_node.parentNode.mapChildren.m.values())
					for (int i=0;i<idxs.size();i++) if (idxs.get(i)>idx) idxs.set(i, idxs.get(i)-1);
			}

			return super.remove(idx);
		}
		
	}
	
	
	
	
	/**
	 * Keeps the tag lists in the field m, not in the inherited HashMap; get, containsKey, size,
	 * keySet and clear are redirected to m, so other code reads m directly, as
	 * DataNodes.indexRemove does with m.values().
	 */
	public class keyDuplicatableMap extends HashMap<String, ArrayList<Integer>> {
		
		public HashMap<String, ArrayList<Integer>> m = new HashMap<String, ArrayList<Integer>>();

		public void put(String key, Integer value) {
			// Appends rather than replaces, so one tag can map to several positions, in the order
			// they were added.
			if (m.containsKey(key)) { m.get(key).add(value); } 
			else { ArrayList<Integer> arr = new ArrayList<Integer>(); arr.add(value); m.put(key, arr); }
		}
		
		public ArrayList<Integer> get(String key) {
			return m.get(key);
		}
		
		public void clear() {
			m.clear();
		}
		
		public Integer get(String key, int index) {
			Integer _idx = null;
			// Returns null when the key is absent or the index is past the end of its list.
			if (m.containsKey(key))
				if ((m.get(key).size()-1)<index) _idx = null;
				else _idx = m.get(key).get(index);
			
			return _idx;
		}

		public int size() {
			return m.size();
		}
		
		public boolean containsKey(String key) {
			return m.containsKey(key);
		}

		public Set<String> keySet() {
			return m.keySet();
		}

		public boolean indexRemove(String key, int index) {
			// Removes only the first matching position and shifts none of the others;
			// DataNodes.indexRemove renumbers the rest afterwards.
			if (m.containsKey(key)) {
				ArrayList<Integer> idxs = m.get(key);
				for (int i=0;i<idxs.size();i++) {
					if (idxs.get(i).equals(index)) {
						m.get(key).remove(i);
						return true;
					}
				}
			}
			
			return false;
		}
	}
}
