package com.dorroren.colorsensemaster;

import android.content.Context;

import java.util.Random;

/**
 * Keeps a counter in encrypted preferences, stored twice in different encodings
 * so that tampering with one copy can be detected.
 */
public class SecureValueManager {

	// Debug Tag
	private final String tag = "SecureValueManager";

	// Primary preference keys
	private final String stateKey1 = "SVM_ST1";
	private final String stateKey2 = "SVM_ST2";

	// Preference sub keys
	private String colorKeyA = "SVM_STR_PREF_SEC1_CO_A";
	private String colorKeyB = "SVM_STR_PREF_SEC1_CO_B";
	private String valueKey1 = "SVM_STR_PREF_SEC_VAL1";
	private String divisorKey = "SVM_STR_PREF_SEC2_DIV";
	private String valueKey2 = "SVM_STR_PREF_SEC_VAL2";
	private String integrityKey = "SVM_STR_PREF_SEC_INTEG";

	// Globals
	private Context context = null;
	private EncryptedPreferences store = null;
	private boolean ready = false;

	SecureValueManager(Context context, String u) {
		this.context = context;

		// Add in user information if available
		boolean o = open(u);
		ready = o;
	}

	/**
	 * Maps an encoded digit to the encoded next digit, wrapping 9 around to 0.
	 */
	private char mapChar(char c) {
		// ASCII null as default value
		char cRet = (char) 0;
		
		switch (c) {
		case '8':
			cRet = '&';
			break;
		case 'T':
			cRet = '8';
			break;
		case 'F':
			cRet = 'K';
			break;
		case 'W':
			cRet = 'F';
			break;
		case 'Q':
			cRet = 'P';
			break;
		case 'P':
			cRet = 'R';
			break;
		case 'R':
			cRet = 'T';
			break;
		case 'E':
			cRet = 'W';
			break;
		case '&':
			cRet = 'E';
			break;
		case 'K':
			cRet = 'Q';
			break;

		default:
			break;
		}
		
		return cRet;
	}

	/**
	 * Convenience random integer generator
	 */
	private int randomInt(int iMin, int iMax) {
		Random random = new Random();
		return random.nextInt((1 + iMax) - iMin) + iMin;
	}

	/**
	 * Increments an encoded decimal number whose least significant digit comes first,
	 * carrying into the following digit on wrap-around. Recursive routine.
	 * @param pad: Encoded digits
	 * @param iPadPosition: Position of the digit to increment
	 * @return The same buffer, incremented
	 */
	private StringBuilder padChars(StringBuilder pad, int iPadPosition) {
		
		// Append a zero digit if needed
		if(iPadPosition >= pad.length()) {
			pad.insert(iPadPosition, 'Q');  
		}
		
		// Increment the digit
		char mapped = mapChar(pad.charAt(iPadPosition));
		pad.setCharAt(iPadPosition, mapped);

		// Carry into the next digit when this one wrapped to zero
		if (mapped == 'Q')
			pad = padChars(pad, iPadPosition + 1);
		
		return pad;
	}

	/**
	 * Initialize the encryption preferences singleton
	 */
	private boolean open(String u) {

		// Define return value
		boolean bOpened = false;

		// Check for context
		if (null == context)
			return bOpened;

		// Get the preferences singleton
		store = EncryptedPreferences.getInstance(context, "MOC_SPRE");
		if (null == store)
			return bOpened;

		// Add in user to the key names
		suffixKeys(u);

		// Check if the divisor needs to be re-set
		double dDiv = getDivisor();
		if (0.0 == dDiv)
			resetCounters();

		// Check if the counters need to be re-set
		int iC1 = getCounterA();
		int iC2 = getCounterB();
		if (iC1 == 0 || iC2 == 0)
			initCounters();

		return true;
	}

	/**
	 * Appends a string to all keys, i.e. User name
	 * @param u: String to be appended
	 */
	private void suffixKeys(String u) {
		colorKeyA += u;
		colorKeyB += u;
		valueKey1 += u;
		divisorKey += u;
		valueKey2 += u;
		integrityKey += u;
	}

	/**
	 * Decodes encoded digits, least significant first, into a number
	 * @param s: String of encoded digits for conversion
	 */
	private double digitsToDouble(String s)
	{
		// Create string buffer
		StringBuilder stringBuilder = new StringBuilder("");
		for (int i = s.length(); i > 0; i--) {
			char c = s.charAt(i - 1);
			switch (c) {
			case 'P':
				stringBuilder.append('1');
				break;
			case 'Q':
				stringBuilder.append('0');
				break;
			case 'R':
				stringBuilder.append('2');
				break;
			case 'T':
				stringBuilder.append('3');
				break;
			case '8':
				stringBuilder.append('4');
				break;
			case '&':
				stringBuilder.append('5');
				break;
			case 'E':
				stringBuilder.append('6');
				break;
			case 'W':
				stringBuilder.append('7');
				break;
			case 'F':
				stringBuilder.append('8');
				break;
			case 'K':
				stringBuilder.append('9');
				break;
			}
		}
		
		// Convert to double value 
		return Double.parseDouble(stringBuilder.toString());
	}

	/**
	 *
	 * @param iSum: Value to be protected
	 * @return: Sum to verify calculation
	 */
	private long computeChecksum(int iSum)
	{
		// Make a relational sum
		long lXOR = iSum ^ (int) (computeRatio() * (getDivisor() / 2));

		return lXOR + (lXOR ^ getStoredHash().hashCode());
	}

	/**
	 * Checks that both stored copies of the counter agree
	 */
	private boolean checkConsistent() {
		return (int) Math.round(computeRatio() * getDivisor()) == (int) Math
				.round(computeHashRatio() * getDivisor());
	}

	/**
	 * Re-initialize the divisor.
	 */
	private void resetCounters() {

		// Get a new random divisor
		int iPrime = randomInt(11, 97);
		
		// Store the divisor and commit() 
		store.putInt(divisorKey, iPrime);
		store.commit2();
	}

	/**
	 * @return: The step added to the first counter copy on each increment, or 0 without a store
	 */
	private int getCounterA() {
		if (null == store)
			return 0;

		return store.getInt(colorKeyA, 0);
	}

	/**
	 * 
	 * @return: The base of the first counter copy, or 0 without a store
	 */
	private int getCounterB() {
		if (null == store)
			return 0;

		return store.getInt(colorKeyB, 0);
	}

	/**
	 * Re-initialize the step and base with random values.
	 */
	private void initCounters() {
		store.putInt(colorKeyA, randomInt(11, 21));
		store.putInt(colorKeyB, randomInt(222, 333));
		store.commit2();
	}

	/**
	 * Base value of the first counter copy
	 * @return Integer base value 
	 */
	private int getCounterBase() {
		return getCounterB();
	}

	/**
	 * Resets the first counter copy to its base.
	 * @return False if encryption preferences not retrieved correctly
	 */
	private boolean resetStoredValue() {
		
		// Validate the encryption preferences are available
		if (null == store)
			return false;

		store.putInt(valueKey1, getCounterBase());
		store.commit2();

		return true;
	}

	/**
	 * Decodes the first counter copy: the number of increments divided by the divisor.
	 */	
	private double computeRatio() {
		return (double) ( store.getInt(valueKey1, getCounterBase()) - getCounterB() )
				/ getCounterA() / getDivisor();
	}

	/**
	 * Increments the first counter copy. Does nothing if encryption preferences are unavailable. 
	 */
	private void incrementStoredValue() {
		// Validate empty store
		if (null == store)
			return;

		// Iterate key
		int iCounter = store.getInt(valueKey1, getCounterBase());
		iCounter += getCounterA();
		store.putInt(valueKey1, iCounter);
		store.commit2();
	}

	/**
	 * 
	 * @return: The encoded second counter copy
	 */
	private String getStoredHash() {
		return store.getString(valueKey2, defaultHash());
	}

	/**
	 * @return: The encoded zero, 'Q'
	 */
	private String defaultHash() {
		char cDef = 0x51;
		return String.format("%c", cDef);
	}

	/**
	 * Resets the second counter copy to zero.
	 * @return: False if encryption preferences are unavailable
	 */
	private boolean resetHash() {
		// Validate empty store
		if (null == store)
			return false;

		// Reset with default value
		store.putString2(valueKey2, defaultHash());
		store.commit2();

		return true;
	}

	/**
	 * Decode the second counter copy and divide it by the divisor
	 */
	private double computeHashRatio() {
		return digitsToDouble(getStoredHash()) / getDivisor();
	}

	/**
	 * Increments the encoded second counter copy.
	 */
	private void rewriteHash() {

		// Validate the store
		if (null == store)
		{
			return;
		}

		// Get the current encoded value
		String sCur = getStoredHash();
		
		// Increment it
		StringBuilder mutable = new StringBuilder(sCur);
		mutable = padChars(mutable, 0);
		
		store.putString2(valueKey2, mutable.toString());
		store.commit2();
	}

	/**
	 * Increments both counter copies and verifies that they still agree.
	 * @return: -1114143 (Erred), -1114142 (Failed Corrupt) or -1114141 (Verified)
	 */
	public int checkAndRepair() {

		if (!ready)
			return -1114143;

		// Increment both counter copies
		incrementStoredValue();
		rewriteHash();

		// Check the integrity and return
		if (false == checkConsistent()) {
			return -1114142;
		} else {
			return -1114141;
		}
	}

	/**
	 * Computes and stores a checksum of the given value tied to the counter
	 * @param sum Value for seeding the checksum
	 */
	public void storeChecksum(int sum) {

		// Compute and store the checksum
		long lCheck = computeChecksum(sum);
		store.putLong(integrityKey, lCheck);
		store.commit2();
	}

	/**
	 * Checks the integrity and, if verified, reports the counter value divided by the divisor
	 * @return Counter ratio, -1114143 (Encryption Preferences Error) or -1114142 (corrupted value)
	 */
	public double getValue() {

		if (!ready)
			return (double) -1.114143E6;

		// Validate the hash integrity
		if ( !checkConsistent() )
			return (double) -1114142;

		return computeRatio();
	}

	/**
	 * Confirms the value matches the stored checksum.
	 * @return: True if the checksum and checked value match here
	 */
	public boolean matchesChecksum(int sum) {
		long lCheck = computeChecksum(sum);
		long lCompare = store.getLong(integrityKey, 0);

		return lCheck == lCompare;
	}

	/**
	 * Resets both counter copies
	 * @return:  -1114143 Encryption store is not available, -1114141 on success and -1114140 on save error
	 */
	public int validate() {
		
		// Validate the encryption preferences
		if (!ready)
			return -1114143;

		// Reset the counter and the hash
		boolean o = resetStoredValue();
		boolean r = resetHash();

		// Check the integrity and return
		if (o && r) {
			return -1114141;
		} else {
			return -1114140;
		}
	}

	/**
	 * Resets the counter and, if that succeeded, increments and verifies it
	 * @return: The result of checkAndRepair(), or the failure code of validate()
	 */
	public int checkStatus() {
		
		int iStatus = validate();
		if (-1114141 == iStatus) {
			return checkAndRepair();
		} else {
			return iStatus;
		}
	}

	/**
	 * 
	 * @return: The stored divisor
	 */
	public double getDivisor() {
		return store.getInt(divisorKey, 0);
	}

	/**
	 * Removes all associated keys.
	 */
	public void clearAll() {
		store.remove2(colorKeyA);
		store.remove2(colorKeyB);
		store.remove2(valueKey1);
		store.remove2(divisorKey);
		store.remove2(valueKey2);
		store.remove2(integrityKey);
		store.clear2();
	}
}
