/*
 * Appends a Luhn-style check digit to a string: letters are first mapped to digits, and compute
 * returns the original input followed by one digit.
 */
package com.veldavik.opsmobile.printer;

public class CheckSum {

   public static String compute(String value) {
		return value + computeCheckDigit(value);
	}

    private static int computeCheckDigit(String value) {
    	char[] numberChars = convertAlphaCharactersToNumeric(value).toCharArray();
		int[] multipliers = {1, 2};
		int input;
		int checkdigit;
        int _input = 0;

		for (int i = 0; i < numberChars.length; i += 1) {
			// Weights alternate 1, 2 from the first character, and two-digit products add their
			// digits: for "A7", A becomes 1, giving 1 + (1 + 4) = 6 and check digit 4, so compute
			// returns "A74".
			input = Integer.parseInt(String.valueOf(numberChars[i])) * multipliers[i%2];
			if (input > 9) {
				_input += (input/10) + (input%10);
			}
            else {
				_input += input;
            }
		}

		checkdigit = _input % 10;
		if (checkdigit == 0) {
			return 0;
        }
		return 10 - checkdigit;
	}

	private static String convertAlphaCharactersToNumeric(String value) {
        StringBuilder result = new StringBuilder();
        for (char currentCharacter: value.toUpperCase().toCharArray()) {
            if (currentCharacter >= 65 && currentCharacter <= 91) {
            	result.append(((currentCharacter-65) % 9) + 1);
            }
            else {
            	result.append(currentCharacter);
            }
        }
        return result.toString();
    }

}
