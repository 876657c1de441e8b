/*
 * Parses an HTTP reply body as XML into a CmdResult. A non-200 code or a null body gives a plain
 * result holding the code or -1. A readable body gives a CmdResponse whose JSON holds the text of
 * each direct child element of the root.
 */
package com.bririrex.app.sdk.transport.phraser.impl.xml;

import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.phraser.RspPhraser;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** XML replies: each leaf element of the root becomes a JSON field; <errcode> gives faultNo. */
public class XmlRspPhraser implements RspPhraser {
    @Override
    public CmdResult phrase(String rsp, int httpCode) {
        CmdResult plain = new CmdResult();
        plain.dataStr = rsp;
        if (httpCode != 200 || rsp == null) {
            // A 200 with a null body has no status to report, so -1 marks it; any other status
            // passes through, e.g. 404 gives faultNo 404.
            plain.faultNo = httpCode != 200 ? httpCode : -1;
            return plain;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity or DTD the reply names resolves to empty input, so parsing
            // reads nothing beyond the reply string.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder
                    .parse(new ByteArrayInputStream(rsp.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            JSONObject json = new JSONObject();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                // Text and comment nodes are skipped, a nested element gives its joined text, and
                // a repeated name keeps the last value put.
                if (n.getNodeType() == Node.ELEMENT_NODE) json.put(n.getNodeName(), n.getTextContent());
            }
            CmdResponse r = new CmdResponse();
            r.dataStr = rsp;
            r.json = json;
            // A missing errcode gives 0, e.g. <r><errcode>3</errcode></r> gives 3 and
            // <r><a>x</a></r> gives 0.
            r.faultNo = json.optInt("errcode", 0);
            return r;
        } catch (Exception e) {
            plain.faultNo = -1;
            return plain;
        }
    }
}
