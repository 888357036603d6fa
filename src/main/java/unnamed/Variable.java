/*
 * Script variable that holds either a scalar or a multi-dimensional array of int, string, boolean
 * or link values, and moves them to and from the script engine's stack through write and read.
 * Arrays are stored flat in row-major order. counts[0] holds the dimension sizes and counts[1]
 * their suffix products, so counts[1][0] is the element total. Scalar ints live in scalar; every
 * other value lives in value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Variable 
{	
	public static Variable create(String name, byte type, byte flags, boolean structured)
	{
		return create(null, name, type, flags, structured);
	}

	public static Variable create(int[] counts, String name, byte type, byte flags, boolean structured)
	{
		if(!structured)
		return new Variable(counts, name, type, flags, false);
		return new NodeTable(counts, name, type, flags);
	}

	/**
	 * The copy keeps name, type, flags and dimensions, but its contents are freshly defaulted
	 * rather than copied, and it is never a node array.
	 */
	public Variable copy()
	{
		return new Variable(counts == null ? null : counts[0], name, type, flags, false);
	}

	public Variable(int[] counts, String name, byte type, byte flags, boolean checkNodeType) 
	{
		if(counts != null)
		this.counts = computeProd(counts);
		else
		this.counts = null;
		
		this.name = name;
		this.type = type;
		this.flags = flags;
		if(this.counts == null)
		{
			switch(type & TK_MASK)
			{
			case TK_INT:
				break;
			case TK_STRING:
				value = "";
				break;
			case TK_BOOL:
				value = FALSE_VALUE;
				break;
			case TK_LINK:
				value = null;
				break;
			default:
				throw new RuntimeException();
			}
			return;
		}
		// With checkNodeType set, each array slot gets its own NodeTable built without dimensions,
		// instead of a primitive array.
		if(checkNodeType)
		{
			NodeTable[] nodes = new NodeTable[this.counts[1][0]];
			value = nodes;
			for(int i = nodes.length; --i >= 0; nodes[i] = new NodeTable(null, name, type, flags));
		}
		else
		{
			switch(type & TK_MASK)
			{
			case TK_INT:
				value = new int[this.counts[1][0]];
				break;
			case TK_STRING:
			{
				String[] str = new String[this.counts[1][0]];
				value = str;
				for(int i = str.length; --i >= 0; str[i] = "");
			}
				break;
			case TK_BOOL:
				value = new boolean[this.counts[1][0]];
				break;
			case TK_LINK:
				value = new LinkTarget[this.counts[1][0]];
				break;
			default:
				throw new RuntimeException();
			}
		}
		// An array with zero elements gets AF_READONLY on its stored type; getType masks this bit
		// off.
		if(this.counts[1][0] == 0)
		this.type |= AF_READONLY;
	}
	
	/* type bit value */
	public static final byte
	TK_INT = 0,
	TK_STRING = 1,
	TK_BOOL = 2,
	TK_LINK = 4,
	TK_MASK = 0x07,

	AF_READONLY = (byte)0x80;
	
	public static final Object FALSE_VALUE = PlayerScriptEngine.FALSE_VALUE;
	public static final Object TRUE_VALUE = PlayerScriptEngine.TRUE_VALUE;
	
	public final boolean isArray()
	{
		return counts != null;
	}
	
	public final int[] getDims()
	{
		return counts[0];
	}
	
	public boolean isStructured()
	{
		return false;
	}

	public final int getType()
	{
		return type & TK_MASK;
	}
	
	public final String getString()
	{
		return (String)value;
	}
	
	/**
	 * Scalar ints are boxed into a new Integer on each call. Arrays return the backing array
	 * itself.
	 */
	public final Object getValue()
	{
		Object obj = null;
		if(counts != null || (type & TK_MASK) != TK_INT)
		obj = value;
		else
		obj = new Integer(scalar);
		return obj;
	}
	
	public final void setValue(Object v)
	{
		if(counts != null || (type & TK_MASK) != TK_INT)
		value = v;
		else
		scalar = ((Integer)v).intValue();
	}

	public final void write(PlayerScriptEngine engine)
	{
		if(counts == null)
		{
			switch(type & TK_MASK)
			{
			case TK_INT:
				engine.pushInt(scalar);
				break;
			case TK_STRING:
				engine.pushString((String)value);
				break;
			case TK_BOOL:
				// Booleans are stored as the shared TRUE_VALUE and FALSE_VALUE objects, so they
				// are compared by identity.
				engine.pushBool(value == TRUE_VALUE);
				break;
			case TK_LINK:
				engine.pushFrame((LinkTarget)value);
				break;
			}
			return;
		}
		writeElement(engine, readIndex(engine));
	}

	public final void read(PlayerScriptEngine engine)
	{
		if(counts == null)
		{
			switch(type & TK_MASK)
			{
			case TK_INT:
				scalar = engine.popInt();
				break;
			case TK_STRING:
				value = engine.popString();
				break;
			case TK_BOOL:
				value = engine.popBool() ? TRUE_VALUE : FALSE_VALUE;
				break;
			case TK_LINK:
				value = engine.popFrame();
				break;
			}
			return;
		}
		// The index is popped before the value, so the script pushes the value first and the index
		// on top of it.
		readElement(engine, readIndex(engine));
	}

	private void writeElement(PlayerScriptEngine engine, int i)
	{
		switch(type & TK_MASK)
		{
		case TK_INT:
			engine.pushInt(((int[])value)[i]);
			break;
		case TK_STRING:
			engine.pushString(((String[])value)[i]);
			break;
		case TK_BOOL:
			engine.pushBool(((boolean[])value)[i]);
			break;
		case TK_LINK:
			engine.pushFrame(((LinkTarget[])value)[i]);
			break;
		}
	}
	
	private void readElement(PlayerScriptEngine engine, int i)
	{
		switch(type & TK_MASK)
		{
		case TK_INT:
			((int[])value)[i] = engine.popInt();
			break;
		case TK_STRING:
			((String[])value)[i] = engine.popString();
			break;
		case TK_BOOL:
			((boolean[])value)[i] = engine.popBool();
			break;
		case TK_LINK:
			((LinkTarget[])value)[i] = engine.popFrame();
			break;
		}
	}
	
	/**
	 * Pops the rank first and throws if it differs from the stored rank. It then pops the leading
	 * indices in order, checks each against its dimension and scales it by the next suffix
	 * product, and finally adds the last index as is. For dimensions {2,3,4}, the indices 1, 2, 3
	 * give 1*12 + 2*4 + 3 = 23.
	 */
	public final int readIndex(PlayerScriptEngine engine)
	{
		int count = 0;
		if((count = engine.popInt()) != counts[0].length)
		throw new RuntimeException();
		int offset = 0;
		for(int i = 1; i < count; i++)
		{
			int j;
			if((j = engine.popInt()) < 0 || j >= counts[0][i - 1])
			throw new ArrayIndexOutOfBoundsException(j);
			offset += j * counts[1][i];
		}
		offset += engine.popInt();
		return offset;
	}
	
	/**
	 * Uses the same index layout as readIndex, but reads the values from the stream with
	 * UiNode.readVarInt.
	 */
	public final int readIndexFrom(DataInputStream istream)
	throws IOException
	{
		int count = 0;
		if((count = UiNode.readVarInt(istream)) != counts[0].length)
		throw new RuntimeException();
		int offset = 0;
		for(int i = 1; i < count; i++)
		{
			int j;
			if((j = UiNode.readVarInt(istream)) < 0 || j >= counts[0][i - 1])
			throw new ArrayIndexOutOfBoundsException(j);
			offset += j * counts[1][i];
		}
		offset += UiNode.readVarInt(istream);
		return offset;
	}

	public final void clear(PlayerScriptEngine engine)
	{
		if(counts == null)
		{
			switch(type & TK_MASK)
			{
			case TK_INT:
				scalar = 0;
				break;
			case TK_STRING:
				value = "";
				break;
			case TK_BOOL:
				value = FALSE_VALUE;
				break;
			// Clearing a non-null link requests a collection, since a display may have lost its last link.
			case TK_LINK:
				if(value != null)
				engine.requestCollect();
				value = null;
				break;
			}
			return;
		}
		// This branch only runs when a subclass makes isStructured return true; it then clears
		// each child variable.
		if(isStructured())
		{
			Variable children[] = (Variable[])value;
			for(int i = children.length; --i >= 0; children[i].clear(engine));
			return;
		}
		// When AF_READONLY is set, the array is reset to the same rank with every dimension 0,
		// instead of having its elements zeroed.
		if((type & AF_READONLY) != 0)
		{
			resize(new int[counts[0].length]);
			return;
		}
		switch(type & TK_MASK)
		{
		case TK_INT:
		{
			int array[] = (int[])value;
			for(int i = array.length; --i >= 0; array[i] = 0);
		}
			break;
		case TK_STRING:
		{
			String array[] = (String[])value;
			for(int i = array.length; --i >= 0; array[i] = "");
		}
			break;
		case TK_BOOL:
		{
			boolean array[] = (boolean[])value;
			for(int i = array.length; --i >= 0; array[i] = false);
		}
			break;
		case TK_LINK:
		{
			LinkTarget array[] = (LinkTarget[])value;
			for(int i = array.length; --i >= 0;)
			{
				if(array[i] != null)
				engine.requestCollect();
				array[i] = null;
			}
		}
			break;
		}
	}
	
	/**
	 * Builds storage for the new dimensions and copies over the region that both shapes share,
	 * index by index. Slots outside the old shape stay at their defaults, and string slots are
	 * filled with "".
	 */
	public final void resize(int[] newCounts)
	{
		if(isStructured())
		throw new RuntimeException();
		int rank = newCounts.length;
		int[][] prod = computeProd(newCounts); int size = prod[1][0];
		int localRank = rank - 1, localOld = 0;
		Object oldValue = value, newValue = null;
		switch(type & TK_MASK)
		{
		case TK_INT:
			localOld = ((int[])value).length;
			newValue = new int[size];
			break;
		case TK_STRING:
		{
			localOld = ((String[])value).length;
			String array[] = new String[size];
			if(localOld == 0)
			{
				for(int i = 0; i < size; i++)
				array[i] = "";
			}
			newValue = array;
		}
			break;
		case TK_BOOL:
			localOld = ((boolean[])value).length;
			newValue = new boolean[size];
			break;
		case TK_LINK:
			localOld = ((LinkTarget[])value).length;
			newValue = new LinkTarget[size];
			break;
		}
		// Per dimension, partial is the overlap, offNodes is the new slots to skip past that
		// overlap, and offBlock is the old slots to skip. For old {2,3} to new {3,2}, this gives
		// partial {2,2}, offNodes {2,0} and offBlock {0,1}, so the result is
		// [o00,o01,o10,o11,0,0].
		if(localOld != 0)
		{
			int partial[] = new int[rank], offNodes[] = new int[rank], offBlock[] = new int[rank];
			partial[localRank] = Math.min(newCounts[localRank], counts[0][localRank]);
			offNodes[localRank] = Math.max(0, prod[0][localRank] - partial[localRank]);
			offBlock[localRank] = Math.max(0, counts[0][localRank] - partial[localRank]);
			for(int i = localRank; i-- > 0;)
			{
				partial[i] = Math.min(prod[0][i], counts[0][i]);
				offNodes[i] = prod[1][i + 1] * Math.max(0, prod[0][i] - partial[i]);
				offBlock[i] = counts[1][i + 1] * Math.max(0, counts[0][i] - partial[i]);
			}
			int index[] = new int[rank];
			int newOffset = 0, oldOffset = 0;
			int blockLen;
			// Each pass copies one overlapping innermost row. The inner loop then skips the excess
			// slots and carries the index outward like an odometer. It stops once newOffset
			// reaches size, which happens after the outermost dimension's excess is skipped.
			do
			{
				if(newOffset >= size)
				break;
				blockLen = partial[localRank];
				System.arraycopy(oldValue, oldOffset, newValue, newOffset, blockLen);
				newOffset += blockLen;
				oldOffset += blockLen;
				int current = localRank;
				do
				{
					if(TK_STRING == (type & TK_MASK))
					{
						String array[] = (String[])newValue;
						for(int i = offNodes[current]; i-- > 0; array[newOffset++] = "");
					}
					else
					{
						newOffset += offNodes[current];
					}
					oldOffset += offBlock[current];
					index[current] = 0;
					if(--current >= 0)
					index[current]++;
				} while(current >= 0 && index[current] >= partial[current]);
			} while(true);
		}
		value = newValue;
		counts = prod;
	}
	
	/**
	 * For counts {2,3,4}, row 0 is {2,3,4} and row 1 is {24,12,4}. Each entry in row 1 is the
	 * product of that dimension and all later ones.
	 */
	private static final int[][] computeProd(int[] counts)
	{
		int rank = counts.length;
		int[][] result = new int[2][rank];
		for(int i = rank; --i >= 0;)
		result[0][i] = counts[i];
		int product = counts[counts.length - 1];
		result[1][counts.length - 1] = product;
		for(int i = counts.length - 1; --i >= 0;)
		{
			product *= counts[i];
			result[1][i] = product;
		}
		return result;
	}
	
	public final String name;
	public int[][] counts;
	public byte type;
	public final byte flags;
	public Object value;
	public int scalar;
}
