/*
 * Shared strings: an error message for SM2 input that is too long, and a separator line of
 * asterisks.
 */
package cn.com.brineza.commom;

public class Constants {
	public static final String TOO_MUCH_DATA_FOR_SM2_BLOCK="too much data for SM2 block";
	public static final String STAR_SEGMENTATION="***********************************";

}
