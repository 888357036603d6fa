/*
 * Holds one node of a UI tree loaded from a binary stream. readTree checks a header and fills the
 * root through readSections, which reads string tables, attributes, variables, handlers and
 * behavior frames, each indexed into tables read earlier. Entries of one storage class are
 * registered by name, so that descendants using another class can reuse an ancestor's entry
 * through the parent chain. At run time the node forwards painting, scrolling, hiding and input to
 * its shown frames, and script calls to variables chosen through the name table. A copy
 * constructor turns a loaded node into a hidden component instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dalvavan.player.midp.PlayerApp;

public final class UiNode extends Widget {
  private static final Object FALSE_VALUE = PlayerScriptEngine.FALSE_VALUE;
  private static final Object TRUE_VALUE = PlayerScriptEngine.TRUE_VALUE;

  public final String name;
  public final UiNode parent;
  public final String id;
  public final int level;
  public boolean skipsHistory;
  public boolean entered;
  public byte[] data;
  private String[] strings = null;
  private Vector attributes = null;
  private VarRange[] variables = null;
  public Frame[] behaviors = null;
  private boolean hasInitialBehavior = false;
  private Hashtable attributesByName = null;
  private Hashtable variablesByName = null;
  private Hashtable childrenById = null;
  private Hashtable handlersByName = null;
  private String[] names = null;
  private int[] indices = null;
  public VarRange scope;
  public int offsetX = 0;
  public int offsetY = 0;
  public boolean visible = true;
  /**
   * Construction state: 0 or 1 makes the node visible from the start, and 3 marks a component
   * copy, as tested by isComponent.
   */
  private int state = -1;

  // Shared buffers for building small term trees
  private static final Node[] termPool = new Node[12];
  /**
   * These run parallel to termPool and hold each slot's child count, last child index and previous
   * sibling index. readTermTree uses them whenever a tree has at most 11 nodes plus its root slot.
   */
  private static final int[] termCounts = new int[12];
  private static final int[] termHeads = new int[12];
  private static final int[] termNext = new int[12];

  public final boolean isComponent() {
    if (3 == state) {
      return true;
    } else {
      return false;
    }
  }

  public UiNode(String name) {
    this(name, null, null, 0, 0);
  }

  public UiNode(String name, UiNode parent, String id, int level, int state) {
    super(null);
    this.name = name;
    this.parent = parent;
    this.id = id;
    this.level = level;
    this.state = state;
    // Visible from the start only for states 0 and 1; a component made by the copy constructor
    // starts hidden until onScroll.
    this.visible = ((this.state == 0) || (1 == this.state));
  }

  /**
   * Builds a component instance from a loaded template. The data, strings, names and indices
   * arrays are shared by reference, while variables, the scope, attributes, frames and handlers
   * are rebuilt through their copy methods and pointed at this node.
   */
  public UiNode(PlayerScriptEngine engine, UiNode source) {
    super(engine);
    this.data = source.data;
    this.entered = source.entered;
    this.id = source.id;
    this.level = source.level;
    this.parent = source.parent;
    this.skipsHistory = source.skipsHistory;
    this.strings = source.strings;
    this.name = source.name;
    this.names = source.names;
    this.indices = source.indices;
    this.state = 3;
    this.visible = false;

    int index;
    int length;
    if (source.variables != null) {
      this.variables = new VarRange[source.variables.length];
      for (index = 0, length = source.variables.length; index < length; index++) {
        VarRange element;
        element = source.variables[index];
        this.variables[index] = VarRange.copyWith(this, element);
      }
    }

    if (source.variablesByName != null) {
      this.variablesByName = new Hashtable();
      for (Enumeration keys = source.variablesByName.keys();
          keys.hasMoreElements();) {
        Object key;
        key = keys.nextElement();
        VarRange element;
        element = (VarRange) source.variablesByName.get(key);
        this.variablesByName.put(key, VarRange.copyWith(this, element));
      }
    }

    this.scope = VarRange.copyWith(this, source.scope);
    if (source.attributes != null) {
      length = source.attributes.size();
      this.attributes = new Vector(length);
      for (index = 0; index < length; index++) {
        Variable attribute;
        attribute =
          ((Variable)source.attributes.elementAt(index)).copy();
        this.attributes.addElement(attribute);
        // Only copies whose flags equal 16 are indexed by name, so the lookup table is rebuilt
        // over the new copies rather than the template's entries.
        if (attribute.flags == 16) {
          if ((this.attributesByName == null)) {
            this.attributesByName = new Hashtable();
          }

          this.attributesByName.put(attribute.name, attribute);
        }
      }
    }

    if (source.behaviors != null) {
      this.behaviors = new Frame[source.behaviors.length];
      for (index = 0, length = source.behaviors.length; index < length;
          index++) {
        Frame frame;
        frame = source.behaviors[index];
        this.behaviors[index] = frame.copy(this);
      }
    }

    if (source.handlersByName != null) {
      this.handlersByName = new Hashtable();
      for (Enumeration keys = source.handlersByName.keys();
          keys.hasMoreElements();) {
        String key;
        key = (String)keys.nextElement();
        Object[] handlers;
        handlers = (Object[]) source.handlersByName.get(key);
        Object[] newHandlers;
        newHandlers = new Object[2];
        // Each handler's term tree is copied for this node, and slot 1, the owning node, is set to
        // this copy instead of the template.
        newHandlers[0] = Node.copyAll(handlers[0], this);
        newHandlers[1] = (this);
        this.handlersByName.put(key, newHandlers);
      }
    }
  }

  public final Enumeration getChildren() {
    if ((this.childrenById != null)) {
      return this.childrenById.elements();
    } else {
      return null;
    }
  }

  public final void addChild(UiNode child) {
    if ((this.childrenById == null)) {
      this.childrenById = new Hashtable();
    }

    // Children are keyed by id, so adding a child whose id is already present replaces the earlier
    // one.
    this.childrenById.put(child.id, child);
  }

  public final UiNode removeChild(String id) {
    if ((this.childrenById != null)) {
      return ((UiNode)this.childrenById.remove(id));
    } else {
      return null;
    }
  }

  public final String getString(int index) {
    return this.strings[index];
  }

  public final Variable getAttribute(int index) {
    return ((Variable)this.attributes.elementAt(index));
  }

  public final int getAttributeCount() {
    if ((this.attributes != null)) {
      return this.attributes.size();
    } else {
      return 0;
    }
  }

  /**
   * Makes sure the attributes vector exists before any addElement; every reader calls this first,
   * because readAttributeValue appends without creating the vector.
   */
  private void ensureAttributeCapacity(int extra) {
    if ((this.attributes == null)) {
      this.attributes = new Vector(extra);
      return;
    }

    this.attributes.ensureCapacity(this.attributes.size() + extra);
  }

  public final NodeTable getDescriptor(int index) {
    return ((NodeTable)this.attributes.elementAt(index));
  }

  public final VarRange getVariable(int index) {
    return this.variables[index];
  }

  /**
   * Slot 0 of the returned array is the handler's term tree and slot 1 its owning node.
   */
  public final Object[] getHandlers(String name) {
    if ((this.handlersByName != null)) {
      return ((Object[])this.handlersByName.get(name));
    } else {
      return null;
    }
  }

  /**
   * Lazily puts one extra empty frame at slot 0 of behaviors, shifting the loaded frames up by
   * one, and returns that same frame on later calls. behaviors must already be non-null.
   */
  private Frame newBehavior() {
    if (this.hasInitialBehavior) {
      return this.behaviors[0];
    }

    Frame initialBehavior;
    initialBehavior = Frame.create();
    Frame[] extended;
    extended = new Frame[this.behaviors.length + 1];
    extended[0] = initialBehavior;
    System.arraycopy(this.behaviors, 0, extended, 1,
        this.behaviors.length);
    this.behaviors = extended;
    this.hasInitialBehavior = true;
    return initialBehavior;
  }

  /**
   * Adds a container for owner at x, y to the slot-0 frame, and draws it at once at the last
   * scroll offset when the node is visible.
   */
  public final void addBehavior(PlayerScriptEngine engine, Widget owner,
                                int x, int y) {
    Frame behavior;
    behavior = newBehavior();
    ContainerWidget container;
    container = ContainerWidget.create(owner, x, y);
    behavior.addPart(container);
    if (this.visible) {
      container.render(engine, this.offsetX, this.offsetY, false, 0, 0, 0, 0);
    }
  }

  public final void removeBehavior(PlayerScriptEngine engine, Widget owner) {
    Frame behavior;
    // Also goes through newBehavior, so a removal can create the slot-0 frame if none existed yet;
    // erase runs only when owner was found there and the node is visible.
    behavior = newBehavior();
    ContainerWidget container;
    container = behavior.removePart(owner);
    if (((container != null) && this.visible)) {
      container.erase(engine, false, 0, 0, 0, 0);
    }
  }

  /**
   * Linear search of the name table read from section 13; the position it returns is what call
   * later uses to pick a base from indices.
   */
  public final int findIndex(String key) {
    if ((this.names != null)) {
      for (int index = 0; index < this.names.length; index++) {
        if (key.equals(this.names[index])) {
          return index;
        }
      }

      return -1;
    } else {
      return -1;
    }
  }

  // Registers each frame with its frame variable, the inverse of unregisterBehaviors
  public final void registerBehaviors() {
    Frame[] behaviors;
    behaviors = this.behaviors;
    if ((behaviors != null)) {
      for (int index = behaviors.length; --index >= 0;) {
        behaviors[index].descriptor.addNode(behaviors[index]);
      }
    }
  }

  /**
   * Reverses registerBehaviors by removing each frame from its descriptor; both walk the array
   * from the end.
   */
  public final void unregisterBehaviors() {
    Frame[] behaviors;
    behaviors = this.behaviors;
    if ((behaviors != null)) {
      for (int index = behaviors.length; --index >= 0;) {
        Frame frame;
        frame = behaviors[index];
        frame.descriptor.removeNode(frame);
      }
    }
  }

  // Checks the file header, then reads the top-level sections
  public static void readTree(UiNode root, DataInputStream stream) throws
      IOException {
    // The header is a fixed int, format byte 3, three skipped bytes and a fixed UTF string; any
    // mismatch or a short skip throws IOException before any section is read.
    if ((1969906275 == stream.readInt())
        && (3 == stream.readUnsignedByte())
        && stream.skipBytes(3) == 3 && "Copyright DalvaVan Inc.".equals(
          stream.readUTF())) {
      // Top-level tags run until a 0 tag. Tags 1, 2 and 12 all read into the root, with 12 first
      // discarding one byte and one varint; unknown tags are skipped by their length prefix.
      for (int sectionTag = stream.readUnsignedByte(); sectionTag != 0;
          sectionTag = stream.readUnsignedByte()) {
        switch (sectionTag) {
        case 1:
        case 2:

          root.readSections(stream);
          break;
        case 12:

          stream.readUnsignedByte();
          readVarInt(stream);
          root.readSections(stream);
          break;
        default:

          skipSection(stream);
        }
      }

      return;
    } else {
      throw new IOException();
    }
  }

  /**
   * The body length comes first as a varint; skipBytes returning fewer bytes than asked, as at end
   * of stream, becomes an IOException.
   */
  private static void skipSection(DataInputStream stream) throws IOException {
    int nlen;
    nlen = readVarInt(stream);
    if ((nlen == stream.skipBytes(nlen))) {
      return;
    } else {
      throw new IOException();
    }
  }

  /**
   * Reads tagged sections until a 0 tag. Stream order matters: the strings of tag 10 must come
   * before any named entry or tag 13, and the attributes of tags 4 and 5 must come before the
   * frames of tag 9, which look up descriptors by attribute index.
   */
  private void readSections(DataInputStream stream) throws IOException {
    VarRange handlerScope;
    // One range at offset 0 is shared as the owner scope by every handler and frame read in this
    // call.
    handlerScope = new VarRange(this, 0);
    int sectionTag;
    sectionTag = stream.readUnsignedByte();
    while (sectionTag != 0) {
      switch (sectionTag) {
      case 4:
      case 5: {

        int count;
        count = readVarInt(stream);
        ensureAttributeCapacity(count);
        for (int index = 0; index < count; index++) {
          // Tag 4 marks the entries as scoped and tag 5 as unscoped; otherwise both are read the
          // same way.
          readAttributeValue(stream, sectionTag == 4);
        }

        break;
      }
      case 6: {

        this.variables = new VarRange[readVarInt(stream)];
        for (int index = 0, length = this.variables.length; index < length;
            index++) {
          this.variables[index] = readVariable(stream);
        }

        break;
      }
      case 7: {

        for (int index = 0, count = readVarInt(stream); index < count;
            index++) {
          readHandler(stream, handlerScope);
        }

        break;
      }
      case 8:

        this.scope = new VarRange(this, readVarInt(stream));
        break;
      case 9: {

        int index;
        this.behaviors = new Frame[readVarInt(stream)];
        for (index = 0; index < this.behaviors.length; index++) {
          this.behaviors[index] = readBehavior(stream, handlerScope);
        }

        break;
      }
      case 10: {

        this.strings = new String[readVarInt(stream)];
        for (int index = 0, length = this.strings.length; index < length;
            index++) {
          this.strings[index] = stream.readUTF();
        }

        break;
      }
      case 13: {

        this.names = new String[readVarInt(stream)];
        this.indices = new int[this.names.length];
        for (int index = 0, length = this.names.length; index < length;
            index++) {
          readNameIndex(stream, index);
        }

        break;
      }
      case 16: {

        byte[] bytes;
        bytes = new byte[readVarInt(stream)];
        stream.readFully(bytes);
        this.data = bytes;
        break;
      }
      default:

        skipSection(stream);
      }

      sectionTag = stream.readUnsignedByte();
    }
  }

  private void readNameIndex(DataInputStream stream, int index) throws
      IOException {
    int stringIndex;
    stringIndex = readVarInt(stream);
    this.names[index] = this.strings[stringIndex];
    int arrayIndex;
    arrayIndex = readVarInt(stream);
    // A non-zero flag means a base variable index follows; otherwise the base is 0.
    this.indices[index] = ((arrayIndex > 0) ? readVarInt(stream) : 0);
  }

  private void readAttributeEntry(DataInputStream stream) throws IOException {
    readAttributeValue(stream, false);
  }

  private void readAttributeValue(DataInputStream stream, boolean
                                  isScoped) throws IOException {
    Variable attribute;
    String stringKey;
    stringKey = null;
    byte descriptor;
    // In the descriptor byte, the bits masked by 48 give the storage class and the low three bits
    // the kind. Class 0 is unnamed, 16 registers the entry by name for descendants, and 32 reuses
    // an ancestor's entry with that name.
    descriptor = (byte) stream.readUnsignedByte();
    byte storageClass;
    storageClass = (byte) (descriptor & 48);
    byte kind;
    kind = (byte) (descriptor & 7);
    switch (kind) {
    case 0:
    case 1:
    case 2:
    case 4:

      if ((storageClass != 0)) {
        stringKey = this.strings[readVarInt(stream)];
      }

      // An inherited scalar must come from an ancestor with the same non-array kind, otherwise
      // loading fails; the ancestor's own Variable object is then appended here.
      if ((storageClass == 32)) {
        attribute = findInheritedAttribute(stringKey);
        if (attribute.isArray()
            || (attribute.getType() != kind)) {
          throw new RuntimeException();
        }
      } else {
        attribute = Variable.create(stringKey, kind,
                                          storageClass, isScoped);
      }

      break;
    case 3:

      // Kind 3 is an array: an element type byte, then a dimension count and that many sizes, all
      // read before the optional name index.
      byte arrayType;
      arrayType = (byte) stream.readUnsignedByte();
      int[] dimensions;
      int dimensionCount;
      dimensionCount = readVarInt(stream);
      dimensions = new int[dimensionCount];
      for (int index = 0; index < dimensionCount; index++) {
        dimensions[index] = readVarInt(stream);
      }

      if ((storageClass != 0)) {
        stringKey = this.strings[readVarInt(stream)];
      }

      if ((storageClass == 32)) {
        attribute = findInheritedAttribute(stringKey);
        if (attribute.isArray() && attribute.getType() == arrayType) {
          int[] existingDimensions;
          existingDimensions = attribute.getDims();
          if ((dimensions.length != existingDimensions.length)) {
            throw new RuntimeException();
          }

          // A declared dimension of 0 matches any inherited size. For example, declared {0, 4}
          // against inherited {10, 4} passes, while {5, 4} fails.
          for (int index = dimensions.length; --index >= 0;)
            if ((dimensions[index] != 0)
                && (dimensions[index] != existingDimensions[index])) {
              throw new RuntimeException();
            }

          break;
        }

        throw new RuntimeException();
      }

      attribute = Variable.create(dimensions, stringKey, arrayType,
                                  storageClass, isScoped);
      break;
    default:

      throw new RuntimeException();
    }

    // Entries of class 16 become reachable by descendants through findInheritedAttribute, and a
    // repeated name replaces the earlier entry.
    if ((storageClass == 16)) {
      if ((this.attributesByName == null)) {
        this.attributesByName = new Hashtable();
      }

      this.attributesByName.put(stringKey, attribute);
    }

    this.attributes.addElement(attribute);
  }

  /**
   * Walks up the parent chain and returns the nearest ancestor's registered attribute with this
   * name, or null; this node's own table is not consulted.
   */
  private Variable findInheritedAttribute(String key) {
    for (UiNode parent = this.parent; parent != null;
        parent = parent.parent) {
      Variable ancestorAttribute;
      if ((parent.attributesByName != null)) {
        ancestorAttribute =
          (Variable)parent.attributesByName.get(key);
        if ((ancestorAttribute != null)) {
          return ancestorAttribute;
        }
      }
    }

    return null;
  }

  /**
   * Uses the same class and kind bits as attributes but accepts kinds 0, 1, 2, 4 and 7.
   */
  private VarRange readVariable(DataInputStream stream) throws IOException {
    int descriptor;
    descriptor = stream.readUnsignedByte();
    int storageClass;
    storageClass = (descriptor & 48);
    int kind;
    kind = (descriptor & 7);
    switch (kind) {
    case 0:
    case 1:
    case 2:
    case 4:
    case 7:

      String stringKey;
      stringKey = null;
      if ((storageClass != 0)) {
        stringKey = this.strings[readVarInt(stream)];
      }

      VarRange variable;
      if ((storageClass == 32)) {
        variable = findInheritedVariable(stringKey);
        int elementCount;
        elementCount = readVarInt(stream);
        // An inherited variable must match both kind and element count, and each element kind read
        // here must equal the ancestor's element type; these bytes are read only for that check.
        if ((variable == null)
            || (variable.kind != kind)
            || (variable.argCount != elementCount)) {
          throw new RuntimeException();
        }

        for (int index = 0; index < elementCount; index++) {
          int elementKind;
          elementKind =
            stream.readUnsignedByte() & 7;
          if (variable.get(index).getType() !=
              elementKind) {
            throw new RuntimeException();
          }
        }
      } else {
        // A new variable owns two consecutive runs of attribute entries appended after the current
        // count: count entries, then extra entries. For example, with 5 attributes present, count
        // 2 and extra 1, the entries take positions 5 to 7 and start is 5.
        int start;
        start = getAttributeCount();
        int count;
        count = readVarInt(stream);
        ensureAttributeCapacity(count);
        for (int index = 0; index < count; index++) {
          readAttributeEntry(stream);
        }

        int extra;
        extra = readVarInt(stream);
        for (int index = 0; index < extra; index++) {
          readAttributeEntry(stream);
        }

        variable = new VarRange(this, readVarInt(stream),
                                     start, count, extra, kind);
      }

      if ((storageClass == 16)) {
        if ((this.variablesByName == null)) {
          this.variablesByName = new Hashtable();
        }

        this.variablesByName.put(stringKey, variable);
      }

      return variable;
    default:

      throw new RuntimeException();
    }
  }

  private VarRange findInheritedVariable(String key) {
    for (UiNode parent = this.parent; parent != null;
        parent = parent.parent) {
      VarRange variable;
      if ((parent.variablesByName != null)) {
        variable = (VarRange)parent.variablesByName.get(key);
        if ((variable != null)) {
          return variable;
        }
      }
    }

    return null;
  }

  /**
   * Reads one run of attribute entries and wraps it as a kind-7 range whose count run is empty and
   * whose extra run holds all the entries read.
   */
  private VarRange readVariableRef(DataInputStream stream) throws IOException {
    int start;
    start = getAttributeCount();
    int count;
    count = readVarInt(stream);
    ensureAttributeCapacity(count);
    for (int index = 0; index < count; index++) {
      readAttributeEntry(stream);
    }

    return new VarRange(this, readVarInt(stream), start,
                                 0, count, 7);
  }

  /**
   * Same layout as the non-inherited branch of readVariable, but fixed to kind 7.
   */
  private VarRange readVariableRefs(DataInputStream stream) throws IOException {
    int start;
    start = getAttributeCount();
    int count;
    count = readVarInt(stream);
    ensureAttributeCapacity(count);
    for (int index = 0; index < count; index++) {
      readAttributeEntry(stream);
    }

    int extra;
    extra = readVarInt(stream);
    for (int index = 0; index < extra; index++) {
      readAttributeEntry(stream);
    }

    VarRange variable;
    variable = new VarRange(this, readVarInt(stream),
                                 start, count, extra, 7);
    return variable;
  }

  private void readHandler(DataInputStream stream, VarRange ownerScope) throws
      IOException {
    String stringKey;
    stringKey = null;
    Object[] handlers;
    handlers = null;
    int storageClass;
    storageClass = (stream.readUnsignedByte() & 48);
    if ((storageClass != 0)) {
      stringKey = this.strings[readVarInt(stream)];
    }

    if ((storageClass == 32)) {
      // An inherited handler array is shared as is, so its owner slot still names the ancestor; a
      // new one pairs the parsed term tree with this node.
      handlers = findInheritedHandlers(stringKey);
      if ((handlers == null)) {
        throw new RuntimeException();
      }
    } else {
      Object[]newHandlers;
      newHandlers = new Object[2];
      newHandlers[0] = readTermTree(stream, ownerScope);
      newHandlers[1] = this;
      handlers = newHandlers;
    }

    if ((this.handlersByName == null)) {
      this.handlersByName = new Hashtable();
    }

    this.handlersByName.put(stringKey, handlers);
  }

  private Object[] findInheritedHandlers(String key) {
    for (UiNode parent = this.parent; parent != null;
        parent = parent.parent) {
      Object[]ancestorHandlers;
      if ((parent.handlersByName != null)) {
        ancestorHandlers =
          (Object[])parent.handlersByName.get(key);
        if ((ancestorHandlers != null)) {
          return ancestorHandlers;
        }
      }
    }

    return null;
  }

  /**
   * An attribute index chooses the frame's descriptor, and for an array descriptor an element
   * index read by the descriptor picks one element. The descriptor's type decides the anchor: 0
   * reads an integer, 1 a string from the table and 2 a boolean value; any other type fails.
   */
  private Frame readBehavior(DataInputStream stream, VarRange ownerScope) throws
      IOException {
    int descriptorIndex;
    descriptorIndex = readVarInt(stream);
    int behaviorIndex;
    behaviorIndex = 0;
    NodeTable descriptor;
    descriptor = getDescriptor(descriptorIndex);
    if (descriptor.isArray()) {
      behaviorIndex = descriptor.readIndexFrom(stream);
      descriptor = descriptor.get(behaviorIndex);
    }

    Object anchorVar;
    anchorVar = null;
    int anchorIndex;
    anchorIndex = 0;
    switch (descriptor.getType()) {
    case 0:

      anchorIndex = readIntValue(stream);
      break;
    case 1:

      anchorVar = this.strings[readVarInt(stream)];
      break;
    case 2:

      anchorVar = (stream.readBoolean() ? TRUE_VALUE :
                   FALSE_VALUE);
      break;
    default:

      throw new RuntimeException();
    }

    Frame frame;
    frame = new Frame(descriptor, anchorVar, anchorIndex,
                            descriptorIndex, behaviorIndex);
    int sectionTag;
    sectionTag = stream.readUnsignedByte();
    // Frame sub-sections run until a 0 tag. Tag 1 is the child term tree, 3 a binding, 4 a show
    // handler and 5 event links; anything else is skipped by length.
    while (sectionTag != 0) {
      switch (sectionTag) {
      case 1:

        frame.children = readTermTree(stream, ownerScope);
        break;
      case 3:

        frame.binding = (VariableRef)readBindingData(stream, ownerScope);
        break;
      case 4:

        int scopeRef;
        scopeRef = readVarInt(stream);
        // A non-zero scope reference attaches the shared owner scope, and the reference value
        // itself is passed on either way.
        frame.setShowHandler((scopeRef != 0) ? ownerScope : null,
                        scopeRef, readVariableRef(stream));
        break;
      case 5:

        readBehaviorLinks(stream, frame);
        break;
      default:

        skipSection(stream);
      }

      sectionTag = stream.readUnsignedByte();
    }

    return frame;
  }

  // Reads nodes that refer to their parent by a backward offset and links them into a tree
  private Object readTermTree(DataInputStream stream, VarRange ownerScope)
    throws IOException {
    Node[]nodes;
    int nodeCount;
    int[]childCounts;
    int[]lastChild;
    int[]prevSibling;
    nodeCount = readVarInt(stream);
    if ((nodeCount == 0)) {
      return null;
    } else {
      // Slot 0 is a virtual root, so n stored nodes need n + 1 slots, and the shared buffers serve
      // trees of up to 11 nodes.
      nodeCount += 1;
      if ((nodeCount <= termPool.length)) {
        nodes = termPool;
        childCounts = termCounts;
        lastChild = termHeads;
        prevSibling = termNext;
      } else {
        prevSibling = new int[nodeCount];
        lastChild = new int[nodeCount];
        childCounts = new int[nodeCount];
        nodes = new Node[nodeCount];
      }

      // Only child counts need clearing: buildTerm follows exactly childCounts links, so stale
      // lastChild or prevSibling values left from earlier trees are never read.
      childCounts[0] = 0;
      for (int index = 1; index < nodeCount; index++) {
        int nodeType;
        nodeType = stream.readUnsignedByte();
        int parentOffset;
        parentOffset = readVarInt(stream);
        nodes[index] = readTerm(stream, nodeType, ownerScope);
        childCounts[index] = 0;
        int parentIndex;
        // A parent offset counts back from the current node, and 0 means the root. For example,
        // offsets 0, 1, 1 for nodes 1 to 3 make node 1 a root child, node 2 a child of 1 and node
        // 3 a child of 2.
        parentIndex = ((parentOffset == 0) ? 0 :
                       (index - parentOffset));
        childCounts[parentIndex]++;
        // Children form a backward-linked list per parent: lastChild holds the newest child and
        // prevSibling points to the one before it.
        prevSibling[index] = lastChild[parentIndex];
        lastChild[parentIndex] = index;
      }

      return buildTerm(nodes, childCounts, lastChild, prevSibling, 0);
    }
  }

  /**
   * Restores stream order by filling terms from the end while walking the backward list, and
   * recurses into any child that has children of its own. A single child is returned bare and
   * several as an Object[], which is the shape stored in term.child and frame children.
   */
  private Object buildTerm(Node[]nodes, int[]childCounts, int[]lastChild,
                           int[]prevSibling, int node) {
    Object[] terms;
    int childCount;
    int index;
    terms = new Object[childCounts[node]];
    index = lastChild[node];
    for (childCount = childCounts[node]; --childCount >= 0;
        index = prevSibling[index]) {
      Node term;
      term = nodes[index];
      // Clearing the slot drops the reference the shared static pool would otherwise keep after
      // the node is placed.
      nodes[index] = null;
      terms[childCount] = term;
      if ((childCounts[index] != 0)) {
        term.child = buildTerm(nodes, childCounts,
                                               lastChild, prevSibling, index);
      }
    }

    if ((terms.length == 1)) {
      return terms[0];
    } else {
      return terms;
    }
  }

  private Node readTerm(DataInputStream stream, int nodeType, VarRange
                        ownerScope) throws IOException {
    int flags;
    // A code offset is present in the stream only when flags is non-zero.
    flags = readVarInt(stream);
    int codeOffset;
    codeOffset = ((flags != 0) ? readVarInt(stream) : 0);
    Node node;
    node = PlayerScriptEngine.createElement(nodeType,
                                                          ownerScope, flags, codeOffset, this);
    int traitCount;
    traitCount = readVarInt(stream);
    if ((traitCount != 0)) {
      node.traits = readTermChain(stream, traitCount);
    }

    return node;
  }

  /**
   * Builds a linked chain of count ScopeNodes by recursion. Java evaluates arguments left to
   * right, so each node's variable reference is read before the rest of the chain, matching stream
   * order.
   */
  private ScopeNode readTermChain(DataInputStream stream, int count) throws
      IOException {
    int key;
    key = stream.readUnsignedByte();
    int flags;
    flags = readVarInt(stream);
    int order;
    order = ((flags != 0) ? readVarInt(stream) : 0);
    return ScopeNode.create(key, flags, order,
                                  readVariableRef(stream), (count > 1) ?
                                  readTermChain(stream, count - 1) : (ScopeNode)null);
  }

  // Reads all entries but keeps only the first binding
  private Object readBindingData(DataInputStream stream, VarRange ownerScope)
    throws IOException {
    VariableRef binding;
    binding = null;
    // Every entry is still read, so the stream stays aligned for the next sub-section.
    for (int index = readVarInt(stream); --index >= 0;) {
      int type;
      type = stream.readUnsignedByte();
      int modes;
      modes = readVarInt(stream);
      int offset;
      offset = ((modes != 0) ? readVarInt(stream) : 0);
      if ((binding == null)) {
        binding = VariableRef.create(type, ownerScope,
          modes, offset, this.name);
      }
    }

    return binding;
  }

  private void readBehaviorLinks(DataInputStream stream, Frame frame) throws
      IOException {
    // Each link carries a name index into the string table, a kind, a target offset wrapped as an
    // empty kind-7 range, and a handler range read like a variable's two runs.
    for (int i = 0, count = readVarInt(stream); i < count; i++) {
      int nameIndex;
      nameIndex = readVarInt(stream);
      int kind;
      kind = readVarInt(stream);
      int targetOffset;
      targetOffset = readVarInt(stream);
      VarRange target;
      target = new VarRange(this, targetOffset,
                                              0, 0, 0, 7);
      VarRange handler;
      handler = readVariableRefs(stream);
      frame.addEvent(getString(nameIndex), kind, target,
                            handler);
    }
  }

  // Reads a signed big-endian integer of 1 to 4 bytes
  private static int readIntValue(DataInputStream stream) throws IOException {
    int n;
    n = stream.readUnsignedByte();
    // A length byte of 1 to 4 is required. The first byte is read signed so the sign carries into
    // the result: length 2 with bytes 0xFF 0x00 gives -1, then -256.
    if (((n == 0) || (n > 4))) {
      throw new RuntimeException();
    }

    int result;
    result = stream.readByte();
    for (; --n > 0;) {
      result = (result << 8) | (stream.readByte() & 255);
    }

    return result;
  }

  // Reads an unsigned integer stored in 7-bit groups, high group first
  public static int readVarInt(DataInputStream stream) throws IOException {
    int current;
    // A byte with its high bit set means more bytes follow. For example, bytes 0x81 0x00 give 1,
    // then (1 << 7) | 0 = 128; the masks with 127 and 128 handle the signed values readByte
    // returns.
    current = stream.readByte();
    int result;
    for (result = current & 127;
         ((current & 128) != 0);
         result = (result << 7) | (current & 127)) {
      current = stream.readByte();
    }

    return result;
  }

  public final void call(int index, int function, Action action) {
    VarRange handler;
    // indices holds the base variable index recorded for each name position from findIndex, and
    // function is added to it. For example, base 4 and function 2 run variable 6 through the
    // host's runFunction.
    handler = getVariable(this.indices[index] + function);
    this.host.runFunction(handler);
  }

  /**
   * Only frames marked shown are painted, in array order; behaviors must be non-null here, as in
   * onScroll and onHide.
   */
  public final void paint(PlayerApp app) {
    int index;
    for (index = 0; index < this.behaviors.length; index++) {
      Frame frame;
      frame = this.behaviors[index];
      if ((frame.shown)) {
        frame.paint(app);
      }
    }
  }

  public final void onScroll(int x, int y) {
    // The offset is remembered so that later addBehavior calls draw at the same position.
    this.offsetX = x;
    this.offsetY = y;
    this.visible = true;
    for (int index = 0; index < this.behaviors.length; index++) {
      Frame frame;
      frame = this.behaviors[index];
      if ((frame.shown)) {
        frame.render(this.host, x, y, 0, 0, 65535, 65535);
      }
    }
  }

  public final void onHide() {
    // Clearing visible makes addBehavior and removeBehavior skip drawing until the next onScroll.
    this.visible = false;
    for (int index = 0; index < this.behaviors.length; index++) {
      Frame frame;
      frame = this.behaviors[index];
      if ((frame.shown)) {
        frame.erase(this.host, 0, 0, 65535, 65535);
      }
    }
  }

  public final boolean onMessage(int messageKind, Object value) {
    boolean result;
    result = false;
    // Maps message kinds 0 to 6 to event codes for the frames, so that, for example, kind 4
    // becomes code 1; any other kind returns false without dispatch.
    switch (messageKind) {
    case 0:

      result = matchEventValue(12, value);
      break;
    case 1:

      result = matchEventValue(13, value);
      break;
    case 2:

      result = matchEventValue(2, value);
      break;
    case 3:

      result = matchEventValue(3, value);
      break;
    case 4:

      result = matchEventValue(1, value);
      break;
    case 5:

      result = matchEventValue(4, value);
      break;
    case 6:

      result = matchEventValue(5, value);
      break;
    }

    return result;
  }

  /**
   * Pointer and key input share event code 0 and differ only in the value: an int[] of x and y
   * versus an Integer key code.
   */
  public final boolean onPointer(int x, int y) {
    return matchEventValue(0, new int[]{
                x, y});
  }

  public final boolean onKey(int keyCode) {
    return matchEventValue(0, new Integer(keyCode));
  }

  private boolean matchEventValue(int code, Object value) {
    return this.host.dispatchToFrames(this.behaviors,
                                             code, value);
  }

  /**
   * Searches shown frames from last to first, so a later frame's match wins over an earlier one;
   * it returns null when there are no frames or no match.
   */
  public final Node findTerm(int kind, int value) {
    Frame[] frames;
    Node found;
    frames = this.behaviors;
    if ((frames != null)) {
      for (int index = frames.length; --index >= 0;) {
        Frame frame;
        frame = frames[index];
        if (((frame.shown)
             && ((found =
                frame.findAt(kind, value)) != null))) {
          return found;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Uses the same last-to-first order as findTerm but tests every frame, shown or not, and stops
   * at the first hit.
   */
  public final boolean matchBehavior(int filter) {
    Frame[] frames;
    frames = this.behaviors;
    if ((frames != null)) {
      for (int index = frames.length; --index >= 0;) {
        Frame frame;
        frame = frames[index];
        if ((frame.isHit(filter))) {
          return true;
        }
      }

      return false;
    } else {
      return false;
    }
  }

}
