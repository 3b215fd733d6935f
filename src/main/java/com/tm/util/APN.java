package com.tm.util;

/**
 * Plain value holder for one access point; equality and hash cover Name, Apn and Type together.
 */
public class APN {

	/**
	 * Apn Type: This Apn is the Preferred
	 */
	public static final int TYPE_PREFEERRED = 0x01;

	/**
	 * Apn Type: This Apn is a normal apn
	 */
	public static final int TYPE_NORMAL = 0x02;

	/**
	 * Access Point Name
	 */
	private String Name;

	/**
	 * 
	 * @return Access Point Name
	 */
	public String getName() {
		return Name;
	}

	/**
	 * 
	 * @param name Access Point Name
	 */
	public void setName(String name) {
		Name = name;
	}

	/**
	 * Access Point String
	 */
	private String Apn;

	/**
	 * 
	 * @return Access Point String
	 */
	public String getApn() {
		return Apn;
	}

	/**
	 * 
	 * @param apn Access Point String
	 */
	public void setApn(String apn) {
		Apn = apn;
	}

	/**
	 * Type ( Preferred or Normal )
	 */
	private int Type;

	/**
	 * 
	 * @return Type ( Preferred or Normal )
	 */
	public int getType() {
		return Type;
	}

	/**
	 * 
	 * @param type Type ( Preferred or Normal )
	 */
	public void setType(int type) {
		Type = type;
	}

	/**
	 * Default Constructor
	 */
	public APN() {
		Name = "";
		Apn = "";
		Type = TYPE_NORMAL;
	}

	/**
	 * Extended Constructor
	 * @param _Name Access Point Name
	 * @param _Apn Access Point String
	 * @param _Type Type ( Preferred or Normal )
	 */
	public APN(String _Name, String _Apn, int _Type) {
		Name = _Name;
		Apn = _Apn;
		Type = _Type;
	}

	/**
	 * Name and Apn must be non-null here and in equals. The default constructor starts them as
	 * empty strings, and the extended one stores its arguments as given.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		hash = hash + Name.hashCode();
		hash = hash * 31 + Apn.hashCode();
		hash = hash * 13 + Type;
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this != o) {
			if (o == null || !(o instanceof APN))
				result = false;
			else {
				APN apn = (APN) o;
				if (!this.Name.equals(apn.Name) || !this.Apn.equals(apn.Apn)
						|| this.Type != apn.Type)
					result = false;
			}
		}
		return result;
	}

	/**
	 * Appends one record such as "APN2{home|internet|1}" for _count 2, Name "home", Apn "internet"
	 * and Type TYPE_PREFEERRED.
	 */
	public void toMessage(StringBuilder _sb, int _count) {
		_sb.append("APN" + _count + "{" + Name + "|" + Apn + "|" + Type + "}");
	}

}
