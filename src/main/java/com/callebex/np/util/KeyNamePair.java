package com.callebex.np.util;

/**
 * Key Name pair holder lookup pair
 */
public final class KeyNamePair extends NamePair
{
	/** Key                 */
	private int     	key = 0;

	/**
	 * KeyNamePair Constructor.
	 * @param key key
	 * @param name name
	 */
	public KeyNamePair ( int key, String name)
	{
		super(name);
		this.key = key;
	}
	
	/** Get Key */
	public int getKey()
	{
		return key;
	}   //  getkey

	/**
	 * Get ID
	 * @return String value of key
	 */
	public String getID()
	{
		// A key of -1 means there is no ID, so this returns null instead of "-1".
		if (key == -1)
			return null;
		return String.valueOf(key);
	}	//	getID

	public boolean equals(Object obj) {
		if (obj instanceof KeyNamePair) {
			KeyNamePair knp = (KeyNamePair) obj;
			if (knp.getKey() != this.key)
				return false;
			// A pair with a null name never equals anything, not even itself.
			if (knp.getName() == null)
				return false;
			return knp.getName().equals(this.getName());
		}
		return false;
	}

	/**
	 * Hashes on the key alone, which stays consistent with equals because equal pairs always share
	 * a key.
	 */
	public int hashCode() {
		return key;
	}
}
