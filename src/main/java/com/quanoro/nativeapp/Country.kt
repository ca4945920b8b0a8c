package com.quanoro.nativeapp

import java.util.Locale

/** A country of the phone-number pickers: display name, dial code ("+1"), region ("US" display region) and ISO 3166 code. */
data class Country(val name: String, val dialCode: String, val region: String, val iso2: String)

/** The flag emoji of [country], made of the regional indicator letters of its ISO code. */
fun countryFlag(country: Country): String =
    country.iso2.uppercase(Locale.ROOT).filter { it in 'A'..'Z' }.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

private const val DIAL_CODES = "US1 CA1 GB44 IE353 AU61 NZ64 IN91 PK92 BD880 LK94 NP977 AE971 SA966 QA974 KW965 BH973 OM968 EG20 MA212 " +
    "DZ213 TN216 NG234 GH233 KE254 ZA27 ET251 TZ255 UG256 DE49 FR33 ES34 IT39 PT351 NL31 BE32 CH41 AT43 SE46 NO47 DK45 FI358 " +
    "PL48 CZ420 RO40 GR30 TR90 UA380 RU7 IL972 JO962 LB961 IR98 IQ964 CN86 HK852 TW886 JP81 KR82 SG65 MY60 ID62 PH63 TH66 VN84 " +
    "MX52 BR55 AR54 CL56 CO57 PE51 VE58"

/** The countries offered at sign-in, sorted by name. */
val krewCountries: List<Country> by lazy {
    DIAL_CODES.split(' ').map { entry ->
        val iso = entry.take(2)
        val name = Locale("", iso).getDisplayCountry(Locale.ENGLISH)
        Country(name, "+" + entry.drop(2), name, iso)
    }.sortedBy { it.name }
}

/** The country of the device's locale, else the United States. */
fun defaultCountry(): Country = krewCountries.firstOrNull { it.iso2 == Locale.getDefault().country } ?: krewCountries.first { it.iso2 == "US" }
