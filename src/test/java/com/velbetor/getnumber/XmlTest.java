/*
 * Parses small XML strings with XmlParsing and checks how XmlData paths select nodes. It also
 * checks that removing a child keeps tag lookups right, and how the login parser fills and clears
 * the session fields.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import velbetor.lib.XmlData;
import velbetor.lib.XmlParsing;

public class XmlTest extends AppTestBase {
    @Test
    public void xmlParsingBuildsTheTreeThatXmlDataSelectsFrom() {
        XmlParsing xp = new XmlParsing();
        xp.parse(new ByteArrayInputStream(("<r><item value=\"a\"><name>first</name></item>"
                + "<item value=\"b\"><name>second</name><sub><deep value=\"x\"/></sub></item><other>(null)</other></r>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(xp.isDone());
        XmlData xd = xp.getXmlData();
        XmlData.DataNode root = xd.nodeRoot;
        assertEquals("r", root.tag);
        assertTrue(root.isRoot());
        assertEquals(2, root.getNodeChildrenByTag("item").size());
        // A {n} suffix picks the nth child with that tag, counting from 0, so item{1} is the
        // second item, the same as index argument 1. Dots go down one level at a time.
        assertEquals("b", root.getNodeChildByTag("item{1}").getAttributeValue("value"));
        assertEquals("b", root.getNodeChildByTag("item", 1).getAttributeValue("value"));
        assertEquals("second", root.getNodeChildByTag("item{1}.name").data);
        assertEquals("x", root.getNodeChildByTag("item{1}.sub.deep").getAttributeValue("value"));
        assertEquals(1, root.getNodeChildrenByTag("item{1}").size());
        // An index past the last item gives false and null. item{0}.sub fails because only the
        // second item has a sub.
        assertFalse(root.haveNodeChildNamed("item{2}"));
        assertNull(root.getNodeChildByTag("item{2}"));
        assertFalse(root.haveNodeChildNamed("item{0}.sub"));
        // The text "(null)" reads as null through getCheckedData.
        assertNull(root.getNodeChildByTag("other").getCheckedData());
        // XmlData paths begin at the root tag, so r.other matches and x.item does not. queryNode
        // returns the first of several matches.
        assertTrue(xd.haveNode("r.other"));
        assertFalse(xd.haveNode("x.item"));
        assertEquals("first", xd.queryNode("r.item").getNodeChildByTag("name").data);
        assertEquals(2, xd.queryNodes("r.item").size());
    }

    @Test
    public void removingAChildKeepsEveryOtherFoundByItsTag() {
        XmlParsing xp = new XmlParsing();
        xp.parse(new ByteArrayInputStream("<r><a value=\"a1\"/><b value=\"b1\"/><a value=\"a2\"/><b value=\"b2\"/></r>".getBytes(StandardCharsets.UTF_8)));
        XmlData.DataNode root = xp.getXmlData().nodeRoot;
        // indexRemove(1) takes out the second child, b1, and returns it. Tag lookups then find b2
        // as the only b, and a2 still as a{1}.
        assertEquals("b1", root.nodeChildren.indexRemove(1).getAttributeValue("value"));
        assertEquals(1, root.getNodeChildrenByTag("b").size());
        assertEquals("b2", root.getNodeChildByTag("b").getAttributeValue("value"));
        assertEquals("a2", root.getNodeChildByTag("a{1}").getAttributeValue("value"));
    }

    @Test
    public void theLoginParserFillsTheSessionAndARefusalClearsIt() throws Exception {
        File reply = new File(my.getCacheDir(), "login.xml");
        Files.writeString(reply.toPath(), "<queuing_call><login>1</login><id>s1</id><name>Lobby</name>"
                + "<sn_info><sn>1</sn><guest>General</guest></sn_info><sn_info><sn>2</sn><guest>Cashier</guest></sn_info>"
                + "<pos_printer>1</pos_printer><enable_mobile_num>0</enable_mobile_num><over_number>0</over_number></queuing_call>");
        // proceedLogin runs before each parse, which reads the saved reply into the session data
        // with queuing_call as its root.
        my.proceedLogin();
        my.loginXml.parse(reply, "queuing_call", my);
        assertEquals("s1", my.sessionData.id);
        assertEquals("Lobby", my.sessionData.name);
        assertEquals(2, my.sessionData.sn_infos.size());
        assertEquals("2", my.sessionData.sn_infos.get(1).sn);
        assertEquals("Cashier", my.sessionData.sn_infos.get(1).guest);
        assertEquals("1", my.sessionData.pos_printer);

        // A refusal with login 0 clears id and sn_infos but leaves pos_printer at the 1 of the
        // earlier reply.
        Files.writeString(reply.toPath(), "<queuing_call><login>0</login></queuing_call>");
        my.proceedLogin();
        my.loginXml.parse(reply, "queuing_call", my);
        assertEquals("0", my.loginXml.login_str.getData(0));
        assertNull(my.sessionData.id);
        assertNull(my.sessionData.sn_infos);
        assertEquals("1", my.sessionData.pos_printer);
    }
}
