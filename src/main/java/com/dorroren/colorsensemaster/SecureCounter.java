package com.dorroren.colorsensemaster;

import android.content.Context;

import java.util.Random;

/**
 * Counter kept in encrypted preferences, moved in fixed steps from a random base
 */
public class SecureCounter {
	
    public final int modeA = -1442775041;
    public final int modeB = -1442775032;
    private final int codeBase = -1442775047;

	// Debug Tag
	private final String tag = "SVMI";

	private String keyA = "SVMI_STR_SEC1_A";
	private String keyB = "SVMI_STR_SEC1_B";
	private String valueKey = "SVMI_STR_SEC1_V";

	private Context context = null;
	private EncryptedPreferences store = null;
	private boolean ready = false;

    /**
     * Constructor, opens the counter for the given user.
     * @param context: Context
     * @param u: User associated suffix for the keys
     */
	SecureCounter(Context context, String u) {
		// Open the shared preference singleton
		boolean o = open(context, u);
		ready = o;
	}

    /**
     *
     * @param iMin: Minimum range
     * @param iMax: Maximum range
     * @return: Random number in range
     */
    private int randomInt(int iMin, int iMax) {
        Random random = new Random();
        return random.nextInt((1 + iMax) - iMin) + iMin;
    }

    /**
     * Appends a suffix to all keys
     * @param u: Suffix
     */
	private void advanceKeys(String u) {
		keyA += u;
		keyB += u;
		valueKey += u;
	}

    /**
     *
     * @param ctx: Context
     * @param u: User suffix
     * @return: True if the preferences could be opened
     */
	private boolean open(Context ctx, String u) {		
		boolean bRet = false;
			
		if (null == ctx)
			return bRet;
		
		context = ctx;
		
		store = EncryptedPreferences.getInstance(context, "MOC_SPRE");
		if (null == store)
			return bRet;

		// Add in user information if available
		advanceKeys(u);
		
		// Reset if step or base are missing
		int iA = getBaseA();
		int iB = getBaseB();
		if (iA == 0 || iB == 0)
			resetValues();
		
		// Reset if the stored value is not on a step
		if (!isAligned())
			resetValues();
			
		return true;
	}

    /**
     *
     * @param iKey: Key code
     * @return: True if the key is accepted and the resulting value stays within the limit
     */
	private boolean matchesKey(int iKey) {
        // Only these two key codes are accepted
		if (iKey != 65303 && iKey != 65312)
			return false;
			
		// Check the range dependent on the keycode
		int iNext = getStoredValue() + (iKey - 65297) * getBaseA();
		if (iNext > getBaseA() * 50 + getBaseB())
			return false;
			
		return true;
	}

    /**
     *
     * @param bBIG: Advance five steps instead of one
     * @return: True if the value was advanced
     */
	private boolean advance(boolean bBIG) {
		// Check limits
		if (isAboveLimit())
			return false;
			
		int iNext = getStoredValue();
		if (iNext <= 0)
			return false;

		iNext += (bBIG ? 5 : 1) * getBaseA();
		store.putInt(valueKey, iNext);
		store.commit2();
		return true;
	}

    /**
     * Gets the step size of the counter
     * @return Step size, or 0 without a store
     */
	private int getBaseA() {
		if (null == store)
			return 0;

		return store.getInt(keyA, 0);
	}

    /**
     * Gets the base of the counter
     * @return Base, or 0 without a store
     */
	private int getBaseB() {
		if (null == store)
			return 0;

		return store.getInt(keyB, 0);
	}

    /**
     * Picks a new random step and base and resets the counter to the base
     */
	private void resetValues() {
        // Step
		store.putInt(keyA, randomInt(5050, 9999));

        // Base
        store.putInt(keyB, randomInt(5001, 9999));

        // Reset the value
		store.putInt(valueKey, getBaseB());
		store.commit2();
	}

    /**
     * Converts the stored value into a number of steps
     * @return Steps taken from the base, or 0 if the step size is 0
     */
	private int computeCount() {
        int iRet = 0;
        try {
            iRet = (getStoredValue() - getBaseB()) / getBaseA();
        } catch (ArithmeticException mathError) {
            // Step size 0: keep 0
        }
		return iRet;
	}

    /**
     * Try to Decrement the key
     * @return True if it could be decremented successfully
     */
	private boolean decrementValue() {
		// Check limits
		if (isEqualBase())
			return false;
			
		int iNext = getStoredValue();
		if (iNext <= 0)
			return false;
			
		iNext -= getBaseA();
		store.putInt(valueKey, iNext);
		store.commit2();

        return true;
	}

    /**
     * @return True if the stored value is at the base
     */
	private boolean isEqualBase() {
		if (getStoredValue() == getBaseB())
			return true;
		else
			return false;
	}

    /**
     * @return True if the stored value is above the base
     */
	private boolean isAboveBase() {
		if (getStoredValue() > getBaseB())
			return true;
		else
			return false;
	}

    /**
     * @return True if the stored value reached fifty steps above the base
     */
	private boolean isAboveLimit() {
		if (getStoredValue() >= 50.0 * getBaseA() + getBaseB())	
			return true;
		else		
			return false;
	}

    /**
     * @return The raw stored value
     */
	private int getStoredValue() {
		return store.getInt(valueKey, 0);
	}

    /**
     * @return True if the stored value lies a whole number of steps at or above the base
     */
	private boolean isAligned() {
		int iBase = getBaseB();
		if (iBase <= 0)
			return false;
			
		int iSteps = getBaseA();
		if (iSteps <= 0)
			return false;
			
		int iValue = store.getInt(valueKey, 0);
		if (iValue < iBase)
			return false;
			
		iValue -= iBase;

		if (iValue % iSteps != 0)
			return false;
			
		return true;
	}

    /**
     *
     * @param bBIG: Advance five steps instead of one
     * @return: -1427177503 not ready, -1427177501 advanced, -1427177500 not advanced
     */
	public final int stepWith(boolean bBIG) {
		if (!ready)
			return -1427177503;

		return advance(bBIG) ? -1427177501 : -1427177500;

	}

    /**
     *
     * @return The number of steps as text, or null if not ready
     */
	public final String getValueText() {
		if (!ready)
			return null;
		int iEvents = computeCount();
		return Integer.toString(iEvents);
	}

    /**
     *
     * @param iKey: Key code
     * @return: True if ready, the key is accepted and the resulting value stays within the limit
     */
	public final boolean checkKey(int iKey) {
		if (!ready)
			return false;
		
		if (iKey != 65303 && iKey != 65312)
			return false;
			
		return matchesKey(iKey);
	}

    /**
     *
     * @return -1427177503 not ready, -1427177501 aligned, -1427177502 not aligned
     */
	public final int getStatus() {
		if (!ready)
			return -1427177503;
			
		return isAligned() ? -1427177501 : -1427177502;
	}

    /**
     * @return True if ready and the stored value is above the base
     */
	public final boolean hasExceeded() {
		if (!ready)
			return false;
			
		return isAboveBase();
	}

    /**
     *
     * @return -1427177503 not ready, -1427177501 decremented, -1427177500 not decremented
     */
	public final int tryDecrement() {
		if (!ready)
			return -1427177503;
			
		return decrementValue() ? -1427177501 : -1427177500;
	}

	/**
	 * Removes all associated keys.
	 */
	public void clearAll() {
		store.remove2(keyA);
		store.remove2(keyB);
		store.remove2(valueKey);
		store.clear2();
	}
}
