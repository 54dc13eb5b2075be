package valvadex.lang.value;

public class ValueEnum {
	public static final byte TEXT = 1;
	public static final byte DECIMAL = 2;
	public static final byte BOOLEAN = 3;
	public static final byte BLOB = 4;
	public static final byte LIST = 5;
	public static final byte MAP = 6;
	public static final byte INT_MAP = 7;

	/** An empty value of the type, or null for an unknown type. */
	public static Value create(byte type) {
		switch (type) {
		case TEXT:
			return new TextValue();
		case DECIMAL:
			return new DecimalValue();
		case BOOLEAN:
			return new BooleanValue();
		case BLOB:
			return new BlobValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		case INT_MAP:
			return new IntMapValue();
		}
		return null;
	}
}
