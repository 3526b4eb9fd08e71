package com.teltatec.adapters.otpadapter.util;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import org.shaded.otpadapter.apache.commons.logging.Log;
import org.shaded.otpadapter.apache.commons.logging.LogFactory;

/** A generator of random characters and bytes backed by SecureRandom */
public final class IDGenerator {

  private static final String SUN_PROVIDER = "SUN";

  private static final String SUN_RANDOM_ALG = "SHA1PRNG";

  /** One SecureRandom per thread */
  private static ThreadLocalRandom threadLocalRandom = new ThreadLocalRandom();

  public static final String LOWER_STR = "abcdefghijklmnopqrstuvwxyz";
  public static final char[] LOWER = LOWER_STR.toCharArray();

  public static final String UPPER_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public static final char[] UPPER = UPPER_STR.toCharArray();

  public static final String ALPHAS_STR = LOWER_STR + UPPER_STR;
  public static final String NUMERICS_STR = "0123456789";
  public static final String ALPHA_NUMERICS_STR = ALPHAS_STR + NUMERICS_STR;
  public static final char[] ALPHA_NUMERICS = ALPHA_NUMERICS_STR.toCharArray();

  public static final String LOWER_ALPHA_NUMERICS_STR = LOWER_STR + NUMERICS_STR;
  public static final char[] LOWER_ALPHA_NUMERICS = LOWER_ALPHA_NUMERICS_STR.toCharArray();

  private static final Log log = LogFactory.getLog(IDGenerator.class);

  /**
   * Generate a random alpha string
   *
   * @param length - the number of characters
   * @return - the ID
   */
  public static String rndAlpha(final int length) {

    return rndStr(length, ALPHAS_STR.toCharArray());
  }

  /**
   * Generate a random numeric string
   *
   * @param length - the number of characters
   * @return - the ID
   */
  public static String rndNumeric(final int length) {

    return rndStr(length, NUMERICS_STR.toCharArray());
  }

  /**
   * Generate a random alpha numeric string
   *
   * @param length - the number of characters
   * @return - the ID
   */
  public static String rndAlphaNumeric(final int length) {

    return rndStr(length, ALPHA_NUMERICS);
  }

  /**
   * Generate a random string using the provided char[] for the possible letters
   *
   * @param length the length of the string to generate
   * @param fromChars the characters to chose from
   * @return the generated string
   */
  public static String rndStr(final int length, final char[] fromChars) {

    // Each thread reuses its own SecureRandom, so callers never share one instance across threads.
    final Random random = threadLocalRandom.get();

    // A negative length throws NegativeArraySizeException; zero yields an empty string.
    final char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      // An empty fromChars throws, since nextInt needs a positive bound.
      final int rnd = random.nextInt(fromChars.length);
      chars[i] = fromChars[rnd];
    }

    return new String(chars);
  }

  /** Generate numGroups random numeric groups of groupLength digits, joined by dashes */
  public static String rndGroupedNumeric(final int groupLength, final int numGroups) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numGroups; i++) {
      sb.append(IDGenerator.rndNumeric(groupLength));
      // The dash goes only between groups, never after the last one.
      if (i < numGroups - 1) {
        sb.append("-");
      }
    }

    return sb.toString();
  }

  /**
   * Generate bytes that are random within the thread local random
   *
   * @param length the number of bytes
   * @return the random bytes
   */
  public static byte[] generateBytes(final int length) {
    final Random random = threadLocalRandom.get();
    final byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return bytes;
  }

  /**
   * Supplies a SecureRandom per thread, falling back to the default SecureRandom
   * when SHA1PRNG/SUN is unavailable.
   */
  private static class ThreadLocalRandom extends ThreadLocal<Random> {

    /**
     * Runs once per thread on first get; both lookup failures fall back to the default
     * SecureRandom, so this never returns null.
     */
    @Override
    protected Random initialValue() {
      Random random = null;
      try {
        // Asks for a named algorithm from a named provider, which throws when either is absent on
        // the running JVM.
        random = SecureRandom.getInstance(SUN_RANDOM_ALG, SUN_PROVIDER);
        if (log.isDebugEnabled()) {
          log.debug("Created thread-local SecureRandom " + SUN_RANDOM_ALG + "/" + SUN_PROVIDER);
        }
      } catch (final NoSuchAlgorithmException e) {
        log.warn(SUN_RANDOM_ALG + " is not supported so using default SecureRandom. " + e);
        random = new SecureRandom();
      } catch (final NoSuchProviderException e) {
        log.warn(SUN_PROVIDER + " is not found so using default SecureRandom. " + e);
        random = new SecureRandom();
      }
      return random;
    }
  }
}
