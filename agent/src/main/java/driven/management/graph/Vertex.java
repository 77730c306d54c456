/*
 * Wraps a graph vertex held as a mutable string-keyed map and reads or writes display-related
 * entries in it directly. The constructor keeps the caller's map, so every change is visible to
 * whoever else holds it. Display fields are first built as a "displayFields" list of single-name
 * maps, taken from an edge's resolved names or a tap's field refs. enrichDisplayFields then
 * annotates them with ordinals and comparators from a splice's field groups and copies those
 * annotations down a chain of aggregators to a buffer. Trap and tap metadata are merged in by
 * separate calls.
 */
package driven.management.graph;

import driven.management.meta.GraphType;
import driven.management.meta.TapKind;
import driven.management.schema.EdgeSchema;
import driven.management.schema.PipeSchema;
import driven.management.schema.SchemeSchema;
import driven.management.schema.TapSchema;
import driven.management.schema.VertexSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

public class Vertex
{
	/**
	 * The wrapped map itself; every mutator below writes into it rather than into a copy.
	 */
	final Map<String, Object> vertexMap;

	public Vertex( Map<String, Object> vertexMap )
	{
	this.vertexMap = vertexMap;
	}

	/**
	 * One vertex per map, in input order; an empty input gives an empty list.
	 */
	public static List<Vertex> fromMapList( List<Map<String, Object>> vertexMaps )
	{
	List<Vertex> vertices = new ArrayList<Vertex>();

	for( Map<String, Object> map : vertexMaps )
		vertices.add( new Vertex( map ) );

	return vertices;
	}

	public String getId()
	{
	return (String)vertexMap.get( VertexSchema.Vertex.id );
	}

	public static String getId( Map<String, Object> vertexMap )
	{
	return (String)vertexMap.get( VertexSchema.Vertex.id );
	}

	public String getName()
	{
	return (String)vertexMap.get( VertexSchema.Vertex.name );
	}

	public static String getName( Map<String, Object> vertexMap )
	{
	return (String)vertexMap.get( VertexSchema.Vertex.name );
	}

	public List<String> getStepIds()
	{
	return getStepIds( vertexMap );
	}

	/**
	 * Returns a fresh empty list when the key is absent, so callers can iterate without a null
	 * check; when present, the stored list itself is returned, so changes to it write through.
	 */
	public static List<String> getStepIds( Map<String, Object> vertexMap )
	{
	if( !vertexMap.containsKey( VertexSchema.Vertex.stepID ) )
		return new ArrayList<>();

	return (List<String>)vertexMap.get( VertexSchema.Vertex.stepID );
	}

	/**
	 * The first call stores the given list as is; later calls merge through a TreeSet, which drops
	 * duplicates and sorts, e.g. existing [b, a] plus [a, c] becomes [a, b, c].
	 */
	public static void addStepIds( Map<String, Object> vertexMap, List<String> stepIds )
	{
	if( !vertexMap.containsKey( VertexSchema.Vertex.stepID ) )
		{
		vertexMap.put( VertexSchema.Vertex.stepID, stepIds );
		}
	else
		{
		List<String> currentStepIds = (List<String>)vertexMap.get( VertexSchema.Vertex.stepID );

		Set<String> stepIdSet = new TreeSet<>( currentStepIds );
		stepIdSet.addAll( stepIds );

		vertexMap.put( VertexSchema.Vertex.stepID, new ArrayList<>( stepIdSet ) );
		}
	}

	public static void addGraphType( Map<String, Object> vertexMap, GraphType type )
	{
	vertexMap.put( VertexSchema.Vertex.graphType, type.toString() );
	}

	/**
	 * Finds the edge keyed by this vertex's id and turns the "names" list of its resolved result
	 * into display fields; without such an edge or resolved result nothing changes.
	 */
	public void addDisplayFieldsFromEdge( Map<String, Map<String, Object>> resultEdges )
	{
	Map<String, Object> edge = resultEdges.get( vertexMap.get( VertexSchema.Vertex.id ) );
	if( edge == null || edge.get( EdgeSchema.Edge.resultResolved ) == null )
		return;
	Map<String, Object> resultResolved = (Map<String, Object>)edge.get( EdgeSchema.Edge.resultResolved );
	addDisplayFieldsFromRefList((List<Object>) resultResolved.get("names"));
	}

	/**
	 * Expects graphType to be set, since equals is called on the stored value.
	 */
	public boolean isTap()
	{
	if (!vertexMap.get(VertexSchema.Vertex.graphType).equals(GraphType.tap.toString()))
		return false;

	return true;
	}
	
	/**
	 * A tap counts only when its role is "source" or "sink", so a tap vertex must carry a role
	 * entry.
	 */
	public boolean isEdgeTap()
	{
	if (!this.isTap())
		return false;
	
	if (vertexMap.get(EdgeSchema.Edge.role).equals("source") || vertexMap.get(EdgeSchema.Edge.role).equals("sink"))
		return true;
	
	return false;
	}

	public boolean isSplice()
	{
	return vertexMap.containsKey(PipeSchema.Pipe.spliceType);
	}

	public boolean isGroupBy()
	{
	return vertexMap.containsKey(PipeSchema.Pipe.spliceType)  && vertexMap.get(PipeSchema.Pipe.spliceType).equals("GroupBy");
	}

	public boolean isCoGroup()
	{
	return vertexMap.containsKey(PipeSchema.Pipe.spliceType)  && vertexMap.get(PipeSchema.Pipe.spliceType).equals("CoGroup");
	}

	public boolean isBuffer()
	{
	return vertexMap.containsKey(PipeSchema.Pipe.operationType) && vertexMap.get(PipeSchema.Pipe.operationType).equals("Buffer");
	}

	public boolean isAggregator()
	{
	return vertexMap.containsKey(PipeSchema.Pipe.operationType) && vertexMap.get(PipeSchema.Pipe.operationType).equals("Aggregator");
	}

	/**
	 * Replaces any existing displayFields with one new map per ref holding only "name" as
	 * String.valueOf(ref), so an ordinal ref 2 becomes the name "2"; a null list leaves existing
	 * display fields untouched.
	 */
	void addDisplayFieldsFromRefList( List<Object> refList ) // list of strings (names) or integers (ords)
	{
	if (refList == null)
		return;

	List<Map<String, Object>> resultFieldMaps = new ArrayList<>();
	for( Object ref : refList )
		{
		Map<String, Object> fieldMap = new HashMap<>();
		resultFieldMaps.add( fieldMap );

		fieldMap.put( "name", String.valueOf( ref ) );
		}

	vertexMap.put( "displayFields", resultFieldMaps );
	}

	/**
	 * Source taps use sourceFields; other taps prefer sinkFields and fall back to sourceFields
	 * when the sink refs are null.
	 */
	public void addDisplayFieldsFromTap( Map<String, TapMeta> tapMap )
	{
	if( !tapMap.containsKey( this.getId() ) )
		return;

	TapMeta tap = tapMap.get( this.getId() );

	if (tap.isSource())
		addDisplayFieldsFromRefList(tap.getFieldsRefsList(SchemeSchema.Schema.sourceFields));
	else
		addDisplayFieldsFromRefList(tap.getFieldsRefsList(SchemeSchema.Schema.sinkFields) != null ? tap.getFieldsRefsList(SchemeSchema.Schema.sinkFields) : tap.getFieldsRefsList(SchemeSchema.Schema.sourceFields));
	}

	/**
	 * Values are the same map objects held in displayFields, so writing into them changes this
	 * vertex; for duplicate names the later entry wins.
	 */
	Map<String, Map<String, Object>> makeDisplayFieldsNameMap()
	{
	Map<String, Map<String, Object>> returnMap = new HashMap<>();
	List<Map<String, Object>> displayFieldsList = (List<Map<String, Object>>)vertexMap.get("displayFields");

	if (displayFieldsList == null)
		return returnMap;

	for (Map<String, Object> displayObj : displayFieldsList)
		returnMap.put((String)displayObj.get("name"), displayObj);

	return returnMap;
	}

	/**
	 * The field group being processed picks which ordinal key is written; any other group name
	 * leaves the map unchanged.
	 */
	void addDisplayFieldAnnotations( String fieldsTypeName, Map<String, Object> displayFieldMap, Integer ord)
	{
	if (fieldsTypeName.equals(PipeSchema.Pipe.declaredFields))
		displayFieldMap.put("declaredFieldOrd", ord);
	else if (fieldsTypeName.equals(PipeSchema.Pipe.resultGroupFields))
		displayFieldMap.put("resultGroupFieldOrd", ord);
	else if (fieldsTypeName.equals(PipeSchema.Pipe.keySelectors))
		displayFieldMap.put("keySelectorOrd", ord);
	else if (fieldsTypeName.equals(PipeSchema.Pipe.sortingSelectors))
		displayFieldMap.put("sortingSelectorOrd", ord);
	}

	/**
	 * A fields object with a "kind" entry stands for all fields, so names come from this vertex's
	 * display fields; otherwise its "names" list is used and must be present.
	 */
	Set<String> getFieldsNameSet( Map<String, Object> fieldsObj)
	{
	Set<String> namesSet = new HashSet<>();

	if (fieldsObj.containsKey("kind"))
		{
		List<Map<String, Object>> displayFieldsList = (List<Map<String, Object>>)vertexMap.get("displayFields");
		if (displayFieldsList != null)
			for (int i = 0; i < displayFieldsList.size(); i++)
				if (displayFieldsList.get(i).containsKey("name"))
					namesSet.add((String)displayFieldsList.get(i).get("name"));
		return namesSet;
		}

	List<String> fieldNames = (List<String>)fieldsObj.get("names");

	for (int i = 0; i < fieldNames.size(); i++)
		namesSet.add(fieldNames.get(i));

	return namesSet;
	}

	/**
	 * Returns how many fields got an ordinal, which callers add to the offset so the next group
	 * continues numbering. Example: names [a, b, c], display fields a and c, offset 2, skip set
	 * {a}: a may get a comparator but no ordinal, b has no display field, c gets ordinal 2, and 1
	 * is returned.
	 */
	int attachFieldsToDisplayFields(String fieldsTypeName, Map<String, Object> fieldsObj, int ordOffset, Set<String> skipAnnotateFields)
	{
	if (fieldsObj.containsKey("kind"))
		{
		List<Map<String, Object>> displayFieldsList = (List<Map<String, Object>>)vertexMap.get("displayFields");
		int ord = 0;
		if (displayFieldsList != null)
			for (int i = 0; i < displayFieldsList.size(); i++)
				if (skipAnnotateFields == null || !displayFieldsList.get(i).containsKey("name") || !skipAnnotateFields.contains(displayFieldsList.get(i).get("name")))
					addDisplayFieldAnnotations(fieldsTypeName, displayFieldsList.get(i), ordOffset + (ord++));
		return ord;
		}

	List<String> fieldNames = (List<String>)fieldsObj.get("names");
	List<String> fieldComparators = (List<String>)fieldsObj.get("comparators");

	Map<String, Map<String, Object>> displayFieldsMap = makeDisplayFieldsNameMap();
	Map<String, Object> displayFieldMap;

	int ord = 0;
	for (int i = 0; i < fieldNames.size(); i++)
		{
		displayFieldMap = displayFieldsMap.get(fieldNames.get(i));

		if (displayFieldMap != null)
			{
			// Comparators are matched to names by index and are copied even for fields whose
			// ordinal is skipped.
			String comparatorName = fieldComparators != null ? fieldComparators.get(i) : null;
			if (comparatorName != null)
				displayFieldMap.put("comparator", comparatorName);

			if (skipAnnotateFields == null || !skipAnnotateFields.contains(fieldNames.get(i)))
				addDisplayFieldAnnotations(fieldsTypeName, displayFieldMap, ordOffset + (ord++));
			}
		}

	return ord;
	}

	private void enrichSplice( MultivaluedMap<String, String> forwardEdgeMap, Map<String, Map<String, Object>> vertexById)
	{
	if (!isSplice())
		return;

	Map<String, Object> declaredFieldsObj = (Map<String, Object>)vertexMap.get(PipeSchema.Pipe.declaredFields);
	if (declaredFieldsObj != null)
		attachFieldsToDisplayFields(PipeSchema.Pipe.declaredFields, declaredFieldsObj, 0, null);

	Map<String, Object> resultGroupFieldsObj = (Map<String, Object>)vertexMap.get(PipeSchema.Pipe.resultGroupFields);
	if (resultGroupFieldsObj != null)
		attachFieldsToDisplayFields(PipeSchema.Pipe.resultGroupFields, resultGroupFieldsObj, 0, null);

	List<Map<String, Object>> keySelectorsMapList = (List<Map<String, Object>>)vertexMap.get(PipeSchema.Pipe.keySelectors);

	int orderingOffset = 0;
	Set<String> keyFieldsSet = new HashSet<>();

	if (keySelectorsMapList != null)
		for (Map<String, Object> keySelectorObj : keySelectorsMapList)
			{
			// Each selector restarts keySelectorOrd at 0, so a field named by several selectors
			// ends with the ordinal from the last one.
			attachFieldsToDisplayFields(PipeSchema.Pipe.keySelectors, (Map<String, Object>)keySelectorObj.get("fields"), 0, null);
			// For GroupBy the grouping keys also sort first: they take sortingSelectorOrd values
			// from the running offset, and their names are collected so the sort pass below skips
			// them. Example: keys [k1, k2] give 0 and 1, then sorting fields [k1, s] leave k1 at 0
			// and give s ordinal 2.
			if (this.isGroupBy())
				{
				keyFieldsSet.addAll(getFieldsNameSet((Map<String, Object>)keySelectorObj.get("fields")));
				orderingOffset += attachFieldsToDisplayFields(PipeSchema.Pipe.sortingSelectors, (Map<String, Object>)keySelectorObj.get("fields"), orderingOffset, null);
				}
			}

	List<Map<String, Object>> sortingSelectorsMapList = (List<Map<String, Object>>)vertexMap.get(PipeSchema.Pipe.sortingSelectors);

	if (sortingSelectorsMapList != null)
		for (Map<String, Object> sortSelectorObj : sortingSelectorsMapList)
			{
			// Don't annotate fields already annotated by keyselector
			attachFieldsToDisplayFields(PipeSchema.Pipe.sortingSelectors, (Map<String, Object>)sortSelectorObj.get("fields"), orderingOffset, keyFieldsSet);
			}

	// Follow the downstream chain of aggregators (ending at a buffer, if any)
	// and copy this splice's display field attributes onto their matching fields
	if (isGroupBy() || isCoGroup())
		{
		Map<String, Object> nextVertexObj;
		Vertex nextVertex;
		String id = this.getId();

		// Each step follows only the first forward target and clears id, so the walk ends unless
		// that target is an aggregator; a buffer receives the attributes and stops it, as does any
		// other or missing vertex.
		while (id != null && forwardEdgeMap.containsKey(id))
			{
			nextVertexObj = vertexById.get(forwardEdgeMap.getFirst(id));
			id = null;

			if (nextVertexObj == null)
				continue;

			nextVertex = new Vertex(nextVertexObj);

			if (nextVertex.isAggregator())
				{
				nextVertex.propagateDisplayFieldAttributes(this);
				id = nextVertex.getId();
				}
			else if (nextVertex.isBuffer())
				nextVertex.propagateDisplayFieldAttributes(this);
			}
		}
	}

	/**
	 * Non-splice vertices are left unchanged; display fields on this vertex and on downstream
	 * vertices must already be built, since annotation and copying only touch fields found by
	 * name.
	 */
	public void enrichDisplayFields( MultivaluedMap<String, String> forwardEdgeMap, Map<String, Map<String, Object>> vertexById)
	{
	if (this.isSplice())
		enrichSplice(forwardEdgeMap, vertexById);
	}

	/**
	 * Copies every entry of each same-named splice field, including its name, ordinals and
	 * comparator, onto this vertex's field, overwriting keys present on both; fields with no match
	 * keep their values.
	 */
	private void propagateDisplayFieldAttributes(Vertex propgateVertex)
	{
	Map<String, Map<String, Object>> myFieldMap = this.makeDisplayFieldsNameMap();
	Map<String, Map<String, Object>> propFieldMap = propgateVertex.makeDisplayFieldsNameMap();

	for (Map.Entry<String, Map<String, Object>> entry : myFieldMap.entrySet())
		{
		if (propFieldMap.containsKey(entry.getKey()))
			{
			Map<String, Object> propMap = propFieldMap.get(entry.getKey());
			entry.getValue().putAll(propMap);
			}
		}
	}

	/**
	 * Trap-kind vertices and vertices whose name has no trap entry get null. On a match, trapInfo
	 * becomes a map holding only the properties named "identifier" (ignoring case), or the trap's
	 * uri when there are none, and the whole trap map is returned; that map must hold a properties
	 * list.
	 */
	public Map<String, Object> checkAndAddTrapInfo(Map<String, Object> trapNameMap)
	{
	if (vertexMap.containsKey(TapSchema.Tap.kind) && vertexMap.get(TapSchema.Tap.kind).equals(TapKind.TRAP.toString()))
		return null;

	if (this.getName() == null || !trapNameMap.containsKey(this.getName()))
		return null;

	Map<String, Object> trapMap = (Map<String, Object>)trapNameMap.get(this.getName());
	List<Map<String, Object>> properties = new ArrayList<>();

	for (Map<String, Object> propEntry : (List<Map<String, Object>>)trapMap.get(TapSchema.Tap.properties))
		if ("identifier".equalsIgnoreCase((String)propEntry.get(VertexSchema.Vertex.name)))
			properties.add(propEntry);

	if (!properties.isEmpty())
		{
		Map<String, List<Map<String, Object>>> trapInfoProps = new HashMap<>();
		trapInfoProps.put(TapSchema.Tap.properties, properties);
		vertexMap.put("trapInfo", trapInfoProps);
		}
	else
		{
		vertexMap.put("trapInfo", trapMap.get(TapSchema.Tap.uri) );
		}

	return trapMap;
	}

	/**
	 * Non-taps and taps without metadata under their id are left alone; name and properties are
	 * copied only when non-null, so existing values are never cleared.
	 */
	public void addTapMeta(Map<String, TapMeta> tapMap)
	{
	if (!this.isTap())
		return;

	if (tapMap.containsKey(this.getId()))
		{
		TapMeta meta = tapMap.get(this.getId());
		String name = meta.getName();
		if (name != null)
			vertexMap.put(TapSchema.Tap.name, name );
		if (meta.getProperties() != null)
			vertexMap.put(TapSchema.Tap.properties, meta.getProperties());
		}
	}

}
