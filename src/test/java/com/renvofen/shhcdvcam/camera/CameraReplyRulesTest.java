/*
 * Feeds literal camera replies to the reply converters and checks what each one yields, with no
 * camera, network or Android runner involved. Each test builds its input as a string, runs one
 * converter on it and asserts on the parsed result: MStar CGI text becomes a code and a key-value
 * map, HiSi status XML becomes an ok flag with tag values, a HiSi file list becomes sorted media,
 * and a HiSi menu becomes options per command.
 */
package com.renvofen.shhcdvcam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drameria.acase.bean.Media;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.camera.MsProtocol;
import app.camera.ResponseConverter;
import app.parser.CommonProtocol;
import app.parser.MediaListConverter;
import app.parser.Menu;
import app.parser.MenuItem2;
import app.parser.MenuResponseConverter;
import app.parser.ResponseParser;

/** The reply rules the camera jobs rest on: MStar CGI replies, HiSi status replies and HiSi file lists. */
public class CameraReplyRulesTest {

    @Test
    public void mStarCgiReplies() {
        ResponseConverter converter = new ResponseConverter();
        // The first line is the code; the OK line and the line holding two equals signs add no map
        // entry, as the next assertion shows.
        MsProtocol.CgiResult ok = converter.convert("0\nOK\nCamera.Menu.VideoRes=1080P\nBad=a=b\n");
        assertEquals(0, ok.getCode());
        assertEquals(Map.of("Camera.Menu.VideoRes", "1080P"), ok.getMap());
        // A lone OK, a 709 first line and an empty reply are failures; another number is its own code.
        assertEquals(-1, converter.convert("OK").getCode());
        assertEquals(-1, converter.convert("709\nOK\n").getCode());
        assertEquals(-1, converter.convert("").getCode());
        assertEquals(404, converter.convert("404\nnot found\n").getCode());
    }

    @Test
    public void hiSiStatusReplies() {
        ResponseParser parser = new ResponseParser();
        CommonProtocol.Response refused = parser.convert("<?xml version=\"1.0\"?>\n<Function><Cmd>4003</Cmd><Status>-1</Status></Function>");
        assertFalse(refused.isOk());
        // Newlines or spaces between tags parse alike; a Status of 0 is ok and -1 is refused.
        CommonProtocol.Response done = parser.convert("<?xml version=\"1.0\"?> <Function> <Cmd>4003</Cmd> <Status>0</Status> </Function>");
        assertTrue(done.isOk());
        assertEquals("4003", done.getTagValue("Cmd"));
        // Text that is not XML yields a failed response rather than an exception.
        assertFalse("a reply that is no XML", parser.convert("<html>busy</html>").isOk());
    }

    private static String file(String path, String time, String attr) {
        // The name is the text after the last backslash, so "A:\SD\Normal\F\OLD.MP4" gives
        // "OLD.MP4"; the thumbnail reuses the full path.
        return "<ALLFile><File><name>" + path.substring(path.lastIndexOf('\\') + 1) + "</name><fpath>" + path + "</fpath><size>10</size>"
                + "<time>" + time + "</time><attr>" + attr + "</attr><thumbnail>" + path + "</thumbnail></File></ALLFile>";
    }

    /** The camera lists oldest first; the app shows newest first, by kind, on the camera's host. */
    @Test
    public void hiSiFileListNewestFirst() {
        // Four entries, oldest first, one minute apart; the TXT file is not a media kind.
        String xml = "<?xml version=\"1.0\"?><LIST>"
                + file("A:\\SD\\Normal\\F\\OLD.MP4", "2024/07/01 12:00:00", "32")
                + file("A:\\SD\\Event\\F\\EVENT.TS", "2024/07/01 12:01:00", "33")
                + file("A:\\SD\\Photo\\F\\PIC.JPG", "2024/07/01 12:02:00", "32")
                + file("A:\\SD\\Normal\\F\\NOTE.TXT", "2024/07/01 12:03:00", "32")
                + "</LIST>";
        List<Media> media = new MediaListConverter("http://h").convert(xml);
        List<String> paths = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (Media m : media) {
            paths.add(m.getPath());
            types.add(m.getMediaType());
        }
        // "A:" is dropped, backslashes become slashes and the host is prefixed; the order is
        // reversed and NOTE.TXT is left out.
        assertEquals(List.of("http://h/SD/Photo/F/PIC.JPG", "http://h/SD/Event/F/EVENT.TS", "http://h/SD/Normal/F/OLD.MP4"), paths);
        // Photo, event and normal clip map to 1, 3 and 2.
        assertEquals(List.of(1, 3, 2), types);
        // The photo (12:02) must be later than OLD.MP4 (12:00).
        assertTrue(media.get(0).getCreateTime() > media.get(2).getCreateTime());
    }

    /** The HiSi settings menu: options as listed, a slider made from min..max, parking refreshes, parsing stops at a broken item. */
    @Test
    public void hiSiSettingsMenu() {
        // Item 2070 has no Name; the item after it must be missing too.
        String xml = "<?xml version=\"1.0\"?><Function>"
                + "<Item><Name>Loop</Name><Cmd>2003</Cmd><MenuList><Option><Index>1</Index><Id>1 min</Id></Option>"
                + "<Option><Index>3</Index><Id>3 min</Id></Option></MenuList></Item>"
                + "<Item><Name>Volume</Name><Cmd type=\"slide\" min=\"1\" max=\"3\">2050</Cmd></Item>"
                + "<Item><Name>Parking</Name><Cmd type=\"park\">2060</Cmd><NeedRefresh>0</NeedRefresh></Item>"
                + "<Item><Cmd>2070</Cmd></Item>"
                + "<Item><Name>After</Name><Cmd>2080</Cmd></Item>"
                + "</Function>";
        Map<String, Menu> menus = new MenuResponseConverter().convert(xml);
        // Keys keep document order and end before 2070.
        assertEquals(List.of("2003", "2050", "2060"), new ArrayList<>(menus.keySet()));
        assertEquals(List.of(new MenuItem2("1", "1 min"), new MenuItem2("3", "3 min")), Arrays.asList(menus.get("2003").getItems()));
        // min 1 and max 3 give three options whose index and label are the same number.
        assertEquals(List.of(new MenuItem2("1", "1"), new MenuItem2("2", "2"), new MenuItem2("3", "3")), Arrays.asList(menus.get("2050").getItems()));
        // The park item reports 1 although its NeedRefresh tag says 0.
        assertEquals(1, menus.get("2060").getNeedRefresh());
        assertEquals(0, menus.get("2003").getNeedRefresh());
    }
}
