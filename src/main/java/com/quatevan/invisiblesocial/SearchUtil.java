package com.quatevan.invisiblesocial;

import java.util.Arrays;

public class SearchUtil {
	public static final char HANGUL_BEGIN_UNICODE = 44032; // 가
	public static final char HANGUL_END_UNICODE = 55203; // 힣
	/**
	 * 588 = 21 vowels × 28 finals, so each run of 588 syllables shares one initial consonant.
	 */
	public static final char HANGUL_BASE_UNIT = 588;// 각자음 - 가, 까, 나, 다...
	// 자음 - ㄱ,ㄲ,ㄴ,ㄷ,ㄸ,ㄹ,...
	public static final char[] INITIAL_SOUND =
			{ 0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141,
			 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149,
			 0x314a, 0x314b, 0x314c, 0x314d, 0x314e };

	public static final String[] INITIAL_SOUND_STRING =
		{ "\u3131", "\u3132", "\u3134", "\u3137", "\u3138", "\u3139", "\u3141",
		"\u3142", "\u3143", "\u3145", "\u3146", "\u3147", "\u3148", "\u3149",
		"\u314a", "\u314b", "\u314c", "\u314d", "\u314e" };

	/**
	 * 문자하나에서 초성만 추출
	 *
	 * @param c
	 *            한글자
	 * @return 초성만 추출된 글자
	 */
	private static char get_jaum(char c) {
		// Caller must pass a syllable in the is_korean range, or the index falls outside
		// INITIAL_SOUND. Example: 까 is 44620, and (44620 - 44032) / 588 = 1, which gives ㄲ.
		int hanBegin = (c - HANGUL_BEGIN_UNICODE);
		int index = hanBegin / HANGUL_BASE_UNIT;
		return INITIAL_SOUND[index];
	}

	private static String get_jaum_string(String s) {
		for ( int i = 0 ; i < INITIAL_SOUND_STRING.length ; i++ ) {
			if ( INITIAL_SOUND_STRING[i].equals(s) ) {
				s = INITIAL_SOUND_STRING[i];
				break;
			}
		}
		return s;
	}

	 /**
     * 문자가 한글 유니코드 범위 안에 있는지 검사
     *
     * @param c
     *            문자하나
     * @return 한글 범위 유니코드 인가의 여부
     */
    private static boolean is_korean(char c) {
            return (HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_END_UNICODE);
    }

    /**
     * 초성문자인지 검사
     *
     * @param c
     *            문자하나
     * @return 초성문자 여부
     */
    private static boolean is_jaum(char c) {
            // binarySearch relies on INITIAL_SOUND being in ascending order, which it is.
            return (Arrays.binarySearch(INITIAL_SOUND, c) >= 0);
    }

	 /**
     * 실제 검색어와 사용자 입력값을 비교하여 초성 검색 대응 문자열 생성
     *
     * @param value
     *            실제 검색어
     * @param search
     *            사용자 입력 문자열
     * @return 초성 검색 대응 문자열
     */
    public static String convert_to_search_value(String value, String search) {
        StringBuilder result = new StringBuilder();
        // 두글자의 길이가 다를수 있으므로 공통 길이만큼만 loop
        int len = Math.min(value.length(), search.length());
        for (int i = 0; i < len; i++) {
                // 실제 단어의 문자 하나
                char chr = value.charAt(i);
                // 사용자 입력 문자열 문자 하나
                char key = search.charAt(i);
                // 위의 두 문자를 조합해서 초성검색을 적용할지 결정
                if (is_korean(chr) == false) {
                        // chr 이 한글이 아닐때는 무조건 문자비교
                        result.append(chr);

                } else if (is_jaum(key) == true) {
                        // 양쪽 문자 모두 한글일때 key 값이 초성이면 초성 추출된 값 비교
                        result.append(get_jaum(chr));

                } else {
                        // key 가 한글이고 초성이 아니면 그대로 비교
                        result.append(chr);
                }
        }
        return result.toString();
    }

    /**
     * Example: "ㄱㅁ" matches "김민" because each syllable is reduced to its initial where the search
     * has an initial.
     */
    public static boolean search(String value, String search) {
        if (value != null && search != null) {
            String str = SearchUtil.convert_to_search_value(value, search);

            str = str.toLowerCase();
            search = search.toLowerCase();
           	if ( search.equals(str) ) {
           		return true;
           	}
        } else if ( value == null && search != value) {
        	// no value but a search term: no match
        } else {
        	return true;
        }
        return false;
    }
}
