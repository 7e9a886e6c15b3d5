/*
 * Parses a VAST document given as a string and gathers values from its inline ad: the media file
 * URL, the companion click-through and resource, the impression and tracking URLs, the media and
 * companion sizes, and the duration in seconds. Each value comes from an absolute XPath, and only
 * the first matching node is read. Nothing is caught, so malformed XML, a missing MediaFile or
 * Companion element, or a non-integer size attribute makes the function throw.
 */
package com.prilevio.xml

import com.prilevio.activity.AdRewardedVideoActivity
import java.io.ByteArrayInputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * Returns the values in a VastContainer; a text value whose path matched nothing arrives as null.
 */
fun parseMediaFile(vast: String): AdRewardedVideoActivity.VastContainer
{
    val dbFactory = DocumentBuilderFactory.newInstance()
    // The default factory settings leave the parser unaware of namespaces, so the unprefixed
    // element names in the paths below match.
    val dBuilder = dbFactory.newDocumentBuilder()
    // Never fetch external entities referenced by the document
    dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }

    val inputStream = ByteArrayInputStream(vast.toByteArray())

    val doc = dBuilder.parse(inputStream)

    val xPath = XPathFactory.newInstance().newXPath()

    val mediaFileListexpr = "/VAST/Ad/InLine/Creatives/Creative/Linear/MediaFiles/MediaFile"
    // An empty match gives an empty list whose item(0) is null, and the ?. chains below carry that
    // null through.
    val mediaFileList = xPath.evaluate(mediaFileListexpr, doc, XPathConstants.NODESET) as NodeList?

    val compagnionAdsClickThroughex = "/VAST/Ad/InLine/Creatives/Creative/CompanionAds/Companion/CompanionClickThrough"
    val companionAdsClickThrough = xPath.evaluate(compagnionAdsClickThroughex, doc, XPathConstants.NODESET) as NodeList?

    val companionAdsClickThroughex2 = "/VAST/Ad/InLine/Creatives/Creative/CompanionAds/Companion/CompanionClickThrough"
    val companionAdsClickThrough2 = xPath.evaluate(companionAdsClickThroughex2, doc, XPathConstants.NODESET) as NodeList?

    val compagnionAdexs = "/VAST/Ad/InLine/Creatives/Creative/CompanionAds/Companion/StaticResource"
    val compagnionAds = xPath.evaluate(compagnionAdexs, doc, XPathConstants.NODESET) as NodeList?

    val durationex = "/VAST/Ad/InLine/Creatives/Creative/Linear/Duration"
    // Its text, HH:MM:SS with optional milliseconds, becomes whole seconds below: "00:01:30" gives
    // dur 90. Text without two colons throws.
    val duration = xPath.evaluate(durationex, doc, XPathConstants.NODESET) as NodeList?

    val impressionex = "/VAST/Ad/InLine/Impression"
    val impression = xPath.evaluate(impressionex, doc, XPathConstants.NODESET) as NodeList?

    val trackingEvent = "/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking"
    val tracking = xPath.evaluate(trackingEvent, doc, XPathConstants.NODESET) as NodeList?

    val companion = "/VAST/Ad/InLine/Creatives/Creative/CompanionAds/Companion"
    // The first Companion element supplies the height and width attributes read below.
    val companionNodes = xPath.evaluate(companion, doc, XPathConstants.NODESET) as NodeList?

    val companionResource = compagnionAds?.item(0)?.textContent?.trim()
    // The element's whole text, CDATA included, without the whitespace of an indented document.
    // Null if nothing matched.
    val mediaFile = mediaFileList?.item(0)?.textContent?.trim()
    val companionClickThrough = companionAdsClickThrough?.item(0)?.textContent?.trim()
    val companionClickThrough2 = companionAdsClickThrough2?.item(0)?.textContent?.trim()
    val impressionUrl = impression?.item(0)?.textContent?.trim()
    val trackingUrl = tracking?.item(0)?.textContent?.trim()

    // The first matching element must exist and carry integer attributes. A null item fails the
    // cast, and an absent or non-numeric attribute makes toInt throw. For example, height="250"
    // gives 250.
    val companionHeight = (companionNodes?.item(0) as Element).getAttribute("height").toInt()
    val companionWidth = (companionNodes?.item(0) as Element).getAttribute("width").toInt()

    val mediaFileHeight = (mediaFileList?.item(0) as Element).getAttribute("height").toInt()
    val mediaFileWidth = (mediaFileList?.item(0) as Element).getAttribute("width").toInt()

    // Hours, minutes and seconds; milliseconds are dropped
    val dur = duration?.item(0)?.textContent?.trim()?.split(":")?.let { (h, m, s) -> h.toInt() * 3600 + m.toInt() * 60 + s.toDouble().toInt() }

    // Size takes the height first, then the width.
    val mediaFileSize = AdRewardedVideoActivity.Size(mediaFileHeight, mediaFileWidth)
    val compagnionSize = AdRewardedVideoActivity.Size(companionHeight, companionWidth)

    // dur and any string argument may be null when its path matched nothing. Both sizes are always
    // set, because reaching this line required them.
    return AdRewardedVideoActivity.VastContainer(mediaFile,
                                                companionClickThrough2,
                                                companionClickThrough,
                                                impressionUrl, trackingUrl,
                                                companionResource,
                                                mediaFileSize,
                                                compagnionSize,
                                                dur)
}
