/*
 * Checks the parsers that turn server answers into values: the update, CPU and description SAX
 * handlers, ParseJson filling a Channel from search answers, and ItemSeg segments that PlayData
 * gathers into a playlist string. XML goes through the parse helper, while JSON is handed to the
 * ParseJson constructor with or without a Channel to fill.
 */
package com.youku.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youku.uplayer.PlayData;
import com.youku.util.CPUXMLContentHandler;
import com.youku.util.DescriptionXMLContentHandler;
import com.youku.util.UpdateXMLContentHandler;
import com.youku.vo.Channel;
import com.youku.vo.ItemSeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

	/**
	 * Runs a namespace-aware SAX parser over the string and sends every event to the given
	 * handler. Malformed XML surfaces as an exception from the test.
	 */
	static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void versionFilesGiveTheEntryWithId99AndEachCpusPackage() throws Exception {
		UpdateXMLContentHandler update = new UpdateXMLContentHandler();
		parse("<Update><Apk id=\"1\"><Version>9</Version><Url>old</Url></Apk>"
				+ "<Apk id=\"99\"><Version>2</Version><Url>new</Url></Apk></Update>", update);
		// The entry with id 99 wins even though its version, 2, is lower than the other entry's 9.
		assertEquals("2", update.getVersion());
		assertEquals("new", update.getUrl());

		CPUXMLContentHandler cpu = new CPUXMLContentHandler();
		parse("<U><Apk><CPU>armv7_vfp</CPU><Url>a7</Url></Apk><Apk><CPU>armv6</CPU><Url>a6</Url></Apk></U>", cpu);
		assertEquals("a7", cpu.getUrl("armv7_vfp"));
		// A CPU with no Apk entry gives null, not another CPU's URL.
		assertEquals(null, cpu.getUrl("x86"));

		DescriptionXMLContentHandler description = new DescriptionXMLContentHandler();
		parse("<D><Version>2.0</Version><Description>one; two</Description></D>", description);
		assertEquals("2.0", description.getVersion());
		assertEquals("one; two", description.getDescription());
	}

	@Test
	public void searchAnswersFillTheChannelAndBadAnswersLeaveItAlone() {
		Channel channel = new Channel();
		new ParseJson("{\"total\":\"2\",\"results\":[{\"videoid\":\"v1\",\"title\":\"A\",\"reputation\":8,"
				+ "\"img\":\"i\",\"duration\":\"01:00\"}]}", channel).parseSearchVideosResult();
		assertEquals(2, channel.totalVideo);
		assertEquals("v1", channel.videoList.get(0).vid);
		// A reputation of 8 becomes 4.0 stars, and the total arrives as the string "2" yet is read
		// as the integer 2.
		assertEquals(4.0f, channel.videoList.get(0).starNum, 0);
		new ParseJson("not json", channel).parseSearchResult();
		// Text that is not JSON leaves the one video already in the list untouched. A results
		// value that is not an array yields an empty suggestion array.
		assertEquals(1, channel.videoList.size());
		assertEquals(0, new ParseJson("{\"results\":7}").parseAutoSuggestWords().length);
	}

	@Test
	public void showPlayCountsKeepADecimalAndAShowWithoutOneLosesNoOther() {
		Channel channel = new Channel();
		new ParseJson("{\"total\":\"3\",\"results\":[{\"showid\":\"a\",\"showtotal_vv\":\"250000000\"},"
				+ "{\"showid\":\"b\"},{\"showid\":\"c\",\"showtotal_vv\":\"123456\"}]}", channel).parseSearchResult();
		assertEquals(3, channel.videoList.size());
		// Play counts are written in Chinese units with one decimal: 250000000 becomes 2.5亿 (10^8)
		// and 123456 becomes 12.3万 (10^4). Show b has no count, yet it still takes its place, so
		// all three rows appear.
		assertEquals("播放:2.5亿次", channel.videoList.get(0).duration);
		assertEquals("播放:12.3万次", channel.videoList.get(2).duration);
	}

	@Test
	public void segmentsMakeAPlaylistOfWholeSeconds() {
		// Seconds are whole: "12.9" gives 12 and an empty string gives 0, so the 5.5-second
		// segment below is listed as #EXTINF:5.
		assertEquals(12, new ItemSeg("0", null, "12.9", "u").get_Seconds());
		assertEquals(0, new ItemSeg("0", null, "", "u").get_Seconds());
		PlayData.clear();
		PlayData.addSeg(new ItemSeg("0", null, "30", "http://m/0.mp4"), "5");
		PlayData.addSeg(new ItemSeg("1", null, "5.5", "http://m/1.mp4"), "5");
		String list = PlayData.getUrl();
		assertTrue(list, list.startsWith("#PLSEXTM3U\n") && list.endsWith("#EXT-X-ENDLIST\n")
				&& list.contains("#EXTINF:30\nhttp://m/0.mp4\n#EXTINF:5\nhttp://m/1.mp4\n"));
		assertTrue(PlayData.isUrlOK());
	}
}
