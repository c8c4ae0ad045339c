/*
 * Lists the recognition languages. MsOcrResults turns a native integer into a constant by its
 * position in this list, so reordering or inserting constants changes which language a result
 * reports.
 */
package com.microsoft.msocr;

public enum MsOcrLanguage {
    MsOcrLanguageAutodetect,
    MsOcrLanguageChineseSimplified,
    MsOcrLanguageChineseTraditional,
    MsOcrLanguageCzech,
    MsOcrLanguageDanish,
    MsOcrLanguageDutch,
    MsOcrLanguageEnglish,
    MsOcrLanguageFinnish,
    MsOcrLanguageFrench,
    MsOcrLanguageGerman,
    MsOcrLanguageGreek,
    MsOcrLanguageHungarian,
    MsOcrLanguageInvalid,
    MsOcrLanguageItalian,
    MsOcrLanguageJapanese,
    MsOcrLanguageKorean,
    MsOcrLanguageNorwegian,
    MsOcrLanguagePolish,
    MsOcrLanguagePortuguese,
    MsOcrLanguageRussian,
    MsOcrLanguageSpanish,
    MsOcrLanguageSwedish,
    MsOcrLanguageTurkish
}
