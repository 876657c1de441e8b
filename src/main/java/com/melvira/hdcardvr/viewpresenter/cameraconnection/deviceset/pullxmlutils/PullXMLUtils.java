/*
 * Turns XML strings from a camera into domain objects: menus, folder lists, video and photo file
 * lists, single commands, status lists, setting items, Wi-Fi credentials and remote file lists.
 * Each public entry method builds a fresh pull parser over the string, steps to the root start tag
 * and hands the parser to a private reader. That reader checks the root name, walks the root's
 * children, hands each known child to a smaller reader and passes unknown ones to skip. Every
 * reader returns with the parser on its own element's end tag, which lets the enclosing loop stop
 * at the right end tag. The instance keeps the last parsed version and camera type between calls,
 * so the same object must be reused for getmVersion and for folder parsing to see them.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils;

import android.util.Xml;

import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.hdcardvr.domain.device.command.LYCommand;
import com.melvira.hdcardvr.domain.device.command.LYItem;
import com.melvira.hdcardvr.domain.device.file.FileFolder;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.device.file.VideoFile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullXMLUtils {
    private static final String TAG = "PullXMLUtils";
    private static final String ns = null;
    /**
     * Set only by readFileCamera when a camtype element is read, and copied by readFileFolder when
     * it builds the FileFolder. It keeps its value between calls, so a document whose filefolder
     * comes before its camtype gets the type from an earlier call, or null on a fresh instance.
     */
    private String mCamType;
    /**
     * Written by readCamera and readFileCamera whenever a version element appears and never
     * cleared, so it holds the last version seen by any call on this instance, or null if none has
     * been parsed yet.
     */
    private String mVersion;
    /**
     * 相机菜单解析
     *
     * @param xml
     * @return
     */
    public  List<DeviceMenu> PullXmlParser(String xml){
        // Assigned only once readCamera finishes, so any exception makes the caller receive null
        // rather than a partial list. Such exceptions include malformed markup, a root other than
        // camera, or a failed require. An empty list instead means a valid camera root with no
        // menu children.
        List<DeviceMenu> menus=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            // With namespace processing off, element names are compared as they appear in the
            // text, prefix included. Because ns is null, every require below checks names only and
            // ignores namespaces.
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            // nextTag passes over leading whitespace to land on the root start tag. Any other
            // content before it throws, which the catch below turns into a null result.
            pullParser.nextTag();
            menus=readCamera(pullParser);

        }catch (Exception e){
            e.printStackTrace();
        }

        return menus;
    }

    /**
     * 文件夹命令解析
     * @param xml
     * @return
     */
    public FileFolder PullXmlParserFileFolder(String xml){
        // Same failure contract as the menu parser: null on any exception, so a folder read from a
        // partly valid document is discarded.
        FileFolder folder=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // readFileCamera also updates mCamType and mVersion as side effects, and those updates
            // remain even if a later step throws.
            folder=readFileCamera(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * 普通录像文件解析
     * @param xml
     * @return
     */
    public List<VideoFile> PullXmlParserNormalFile(String xml){
        List<VideoFile> file=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // The four file-list entry points differ only in the root their reader requires:
            // Normal, Event, Parking or Photo. A document whose root is one of the other names
            // fails require, and null is returned.
            file =readNormalFile(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 紧急录像文件解析
     * @param xml
     * @return
     */
    public  List<VideoFile> PullXmlParserEventFile(String xml){
        List<VideoFile> file=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // Requires an Event root; each file child becomes a VideoFile through the shared
            // readFile.
            file =readEventFile(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 停车录像文件解析
     * @param xml
     * @return
     */
    public List<VideoFile> PullXmlParserParkingFile(String xml){
        List<VideoFile> file=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // Requires a Parking root; otherwise identical to the normal and event file parsing.
            file =readParkingFile(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 照片文件解析
     * @param xml
     * @return
     */
    public List<VideoFile> PullXmlParserPhotoFile(String xml){
        List<VideoFile> file=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // Requires a Photo root; photos are returned as VideoFile objects built by the same
            // readFile.
            file =readPhotoFile(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 获取相机当前版本
     * @return
     */
    public String getmVersion() {
        // Meaningful only after PullXmlParser or PullXmlParserFileFolder has met a version element
        // on this same instance.
        return mVersion;
    }



    //命令解析
    public LYCommand PullXmlParseCommand(String xml){
        // Null on failure. A valid Function root with none of Cmd, Status, Value or String yields
        // an LYCommand with no fields set.
        LYCommand command=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            command=readCommand(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 相机同步状态
     * @param xml
     * @return
     */
    public List<LYCommand> PullXmlParserDeviceStatus(String xml){
        // Null on any failure. A Function root whose only Cmd has no following Status yields an
        // empty list rather than null.
        List<LYCommand> commands=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            commands=readDeviceStatus(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return commands;
    }

    /**
     * 获取相机所有功能列表
     * @param xml
     * @return
     */
    public List<LYItem> PullXmlParserDeviceSetting(String xml){
        List<LYItem> items=null;
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // The LIST root is shared with PullXmlParseWifi and PullXmlParseRemoteFiles, so the
            // root check cannot tell them apart. A Wi-Fi or file-list document passed here parses
            // without error and gives an empty list, because none of its children is named Item.
            items=readDeviceSetting(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }

        return items;
    }

    /**
     * 解析Wifi命令
     * @param xml
     * @return
     */
    public LYCommand PullXmlParseWifi(String xml){
        LYCommand command=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // Given a LIST document of another kind, this returns an LYCommand with neither SSID
            // nor password set instead of null.
            command=readWifi(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 解析远端所有文件列表
     * @param xml
     * @return
     */
    public List<LYRemoteFile> PullXmlParseRemoteFiles(String xml){
        List<LYRemoteFile> files=null;
        XmlPullParser pullParser=Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            pullParser.setInput(new StringReader(xml));
            pullParser.nextTag();
            // Entries in the list can be null, because readAllFile returns null for an ALLFile
            // element without a File child.
            files=readRemoteFiles(pullParser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return files;
    }

    /**
     * 解析XML相机
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private  List<DeviceMenu> readCamera(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        List<DeviceMenu> entries=new ArrayList<>();
        parser.require(XmlPullParser.START_TAG,ns,"camera");
        // The loop ends at the first END_TAG that next returns. Each child start tag is consumed
        // up to its own end tag by readMenu, readVersion or skip, so the end tag that stops the
        // loop is camera's own. Text and other events between children are dropped by the
        // continue.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() !=XmlPullParser.START_TAG){
                continue;
            }
            String name= parser.getName();
            if (name.equals("menu")){
                entries.add(readMenu(parser));
            }else if (name.equals("version")){
                // Stored on the instance rather than returned. If several version elements appear,
                // the last one wins.
                mVersion = readVersion(parser);
            }else{
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * 解析文件夹
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private FileFolder readFileCamera(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,ns,"camera");
        // Stays null when no filefolder child exists. With several filefolder children, only the
        // last one is returned.
        FileFolder folder=null;
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if (name.equals("filefolder")){
                // Depends on camtype having been read earlier in the same document, since
                // readFileFolder copies mCamType when it starts. For example, camtype X followed
                // by filefolder gives a FileFolder of type X, while the reverse order gives it the
                // previous value.
                folder=readFileFolder(parser);
            }else if(name.equals("camtype")){
                mCamType=readCamType(parser);
            }else if (name.equals("version")){
                mVersion=readVersion(parser);
            }
            else{
                skip(parser);
            }
        }
        return folder;
    }

    private List<VideoFile> readNormalFile(XmlPullParser pullParser) throws XmlPullParserException, IOException {
        List<VideoFile> files=new ArrayList<>();
        // A root other than Normal throws XmlPullParserException here, which the public method
        // catches before returning null.
        pullParser.require(XmlPullParser.START_TAG,ns,"Normal");
        while (pullParser.next()!=XmlPullParser.END_TAG){
            if(pullParser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=pullParser.getName();
            if(name.equals("file")){
                // Only file children count; each becomes its own VideoFile, kept in document
                // order.
                files.add(readFile(pullParser));
            }else{
                skip(pullParser);
            }
        }
        return files;
    }

    private  List<VideoFile> readEventFile(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<VideoFile> files=new ArrayList<>();
        parser.require(XmlPullParser.START_TAG,ns,"Event");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("file")){
                files.add(readFile(parser));
            }else{
                skip(parser);
            }
        }
        return files;
    }

    private List<VideoFile> readParkingFile(XmlPullParser pullParser) throws XmlPullParserException, IOException {
        List<VideoFile> files=new ArrayList<>();
        pullParser.require(XmlPullParser.START_TAG,ns,"Parking");
        while (pullParser.next()!=XmlPullParser.END_TAG){
            if(pullParser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=pullParser.getName();
            if(name.equals("file")){
                files.add(readFile(pullParser));
            }else{
                skip(pullParser);
            }
        }
        return files;
    }

    private List<VideoFile> readPhotoFile(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<VideoFile> files=new ArrayList<>();
        parser.require(XmlPullParser.START_TAG,ns,"Photo");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if (name.equals("file")){
                files.add(readFile(parser));
            }else{
                skip(parser);
            }
        }
        return files;

    }

    /**
     * 解析相机菜单
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private DeviceMenu readMenu(XmlPullParser parser) throws XmlPullParserException,IOException {
        parser.require(XmlPullParser.START_TAG,ns,"menu");
        // Attributes must be read while the parser still sits on the menu start tag, because the
        // loop below moves it away. A missing attribute comes back as null and is passed to
        // DeviceMenu as is.
        String title=parser.getAttributeValue(null,"title");
        String id=parser.getAttributeValue(null,"id");
        DeviceMenu menuInfo=new DeviceMenu(title,id);
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if (name.equals("item")){
                // Items are appended in document order; any other child is skipped together with
                // its whole subtree.
                menuInfo.add(readMenuItem(parser));
            }else{
                skip(parser);
            }
        }
        return menuInfo;
    }

    private FileFolder readFileFolder(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,ns,"filefolder");
        // mCamType is read here, once, when the folder is created; a camtype later in the document
        // does not change this FileFolder.
        FileFolder folder=new FileFolder(mCamType);
        while(parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("folder")){
                // Each folder element contributes its text; an empty folder element adds an empty
                // string.
                folder.add(readFolder(parser));
            }else{
                skip(parser);
            }
        }

        return folder;
    }

    /**
     * 解析文件
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private VideoFile readFile(XmlPullParser parser) throws XmlPullParserException,IOException {
        parser.require(XmlPullParser.START_TAG,ns,"file");
        VideoFile videoFile=new VideoFile();
        // Repeated child tags overwrite earlier values on the same VideoFile, and absent ones are
        // simply never set.
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType() !=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("name")){
                videoFile.setName(readNormalName(parser));
            }
            else if(name.equals("format")){
                videoFile.setFormat(readNormalFormat(parser));
            }
            else if(name.equals("size")){
                // readNormalSize throws NumberFormatException on empty or non-numeric size text.
                // It is not caught here, so one bad size makes the whole list call return null.
                videoFile.setSize(readNormalSize(parser));
            }
            else if(name.equals("attr")){
                videoFile.setAttr(readNormalAttr(parser));
            }
            else if(name.equals("time")){
                videoFile.setTime(readNormalTime(parser));
            }
            else{
                skip(parser);
            }
        }
        return videoFile;
    }

    /**
     * 获取相机当前版本号
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "version");
        // readText leaves the parser on the end tag, which the next require confirms. A version
        // element holding child elements instead of text fails that check and aborts the parse.
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "version");
        return version;
    }

    /**
     * 获取相机类型
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readCamType(XmlPullParser parser) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, ns, "camtype");
        // Same pattern as readVersion; the caller stores the result in mCamType for the FileFolder
        // built afterwards.
        String camType = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "camtype");
        return  camType;
    }

    private String readFolder(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,ns,"folder");
        String folder=readText(parser);
        parser.require(XmlPullParser.END_TAG,ns,"folder");
        return folder;
    }

    private String readNormalName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        String name=  readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        return name;
    }

    private VideoFile.Format readNormalFormat(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "format");
        // All three attributes are read before readText moves off the start tag. For example,
        // <format size="1920x1080" fps="30" time="60">MP4</format> gives Format("1920x1080", "30",
        // "60", "MP4"), and missing attributes become null.
        String size=parser.getAttributeValue(null,"size");
        String fps=parser.getAttributeValue(null,"fps");
        String time=parser.getAttributeValue(null,"time");
        String value=readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "format");
        return new VideoFile.Format(size,fps,time,value);
    }

    private long readNormalSize(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "size");
        String size=  readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "size");
        // "123" gives 123. An empty element reaches here as "" and throws, as does text with
        // spaces or units such as "12kb".
        return Long.valueOf(size);
    }

    private String readNormalAttr(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "attr");
        String attr=  readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "attr");
        return attr;
    }

    private String readNormalTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "time");
        String time=  readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "time");
        return time;
    }

    /**
     * 解析菜单信息
     * @param parser
     * @return
     */
    private DeviceMenu.MenuItem readMenuItem(XmlPullParser parser)throws IOException,XmlPullParserException{
        parser.require(XmlPullParser.START_TAG,ns,"item");
        // The id attribute is read before readText advances the parser past the item start tag.
        String id=parser.getAttributeValue(null,"id");
        String value=readText(parser);
        parser.require(XmlPullParser.END_TAG,ns,"item");
        return new DeviceMenu.MenuItem(id,value);
    }

    /**
     * For <name>a.mp4</name>, next returns TEXT, the result is "a.mp4", and nextTag moves onto the
     * name end tag. For an empty element, next returns END_TAG directly, so the result is "" and
     * the parser is already on the end tag the caller requires. If the text is followed by a child
     * element, nextTag stops on that start tag and the caller's require throws.
     */
    private String readText(XmlPullParser parser)throws IOException,XmlPullParserException{
        String result="";
        if(parser.next()== XmlPullParser.TEXT){
            result=parser.getText();
            parser.nextTag();
        }
        return result;
    }
    //解析命令
    private LYCommand readCommand(XmlPullParser parser)throws IOException,XmlPullParserException{
        // Each of the four children sets one field; a repeated child overwrites the earlier value.
        LYCommand command=new LYCommand();
        parser.require(XmlPullParser.START_TAG,ns,"Function");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("Cmd")){
                command.setCmd(readCmd(parser,name));
            }else if(name.equals("Status")){
                command.setStatus(readCmd(parser,name));
            }else if(name.equals("Value")){
                command.setValue(readCmd(parser,name));
            }else if(name.equals("String")){
                command.setString(readCmd(parser,name));
            }else{
                skip(parser);
            }
        }
        return command;
    }

    /**
     * 相机同步状态解析
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<LYCommand> readDeviceStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<LYCommand> commands=new ArrayList<>();
        // cmdPending is 1 after a Cmd has been read while its Status is still awaited, and 0 otherwise.
        int cmdPending=0;
        parser.require(XmlPullParser.START_TAG,ns,"Function");
        LYCommand temp=null;
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(cmdPending==0){
                // A new LYCommand starts only when no Cmd is waiting for its Status. A skipped tag
                // in that state creates an object that is simply replaced later.
                temp=new LYCommand();
            }
            // Trace: Cmd A, Status 0, Cmd B, Status 1 gives [(A,0), (B,1)]. Cmd A, Cmd B, Status 0
            // gives one command with cmd B, since the second Cmd lands on the same pending object.
            // A Status with no Cmd before it gives a command holding only a status, and a trailing
            // Cmd with no Status is never added.
            if(name.equals("Cmd")){
                temp.setCmd(readCmd(parser,name));
                cmdPending=1;
            }else if(name.equals("Status")){
                temp.setStatus(readCmd(parser,name));
                commands.add(temp);
                cmdPending=0;
            }else{
                skip(parser);
            }
        }
        return commands;
    }

    /**
     * 解析Cmd
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readCmd(XmlPullParser parser, String name)throws IOException,XmlPullParserException{
        // Callers pass the name they just matched, so the start check holds. The end check fails
        // when the element contains child elements instead of plain text.
        parser.require(XmlPullParser.START_TAG,ns,name);
        String value=this.readText(parser);
        parser.require(XmlPullParser.END_TAG,ns,name);
        return value;
    }

    /**
     * 解析设备工程所有功能
     * @param parser
     * @return
     */
    private List<LYItem>readDeviceSetting(XmlPullParser parser)throws IOException,XmlPullParserException{
        List<LYItem> items=new ArrayList<>();
        // Item children are collected in document order; other children of LIST are skipped.
        parser.require(XmlPullParser.START_TAG,ns,"LIST");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("Item")){
                items.add(readItem(parser));
            }else{
                skip(parser);
            }
        }
        return items;
    }

    private LYItem readItem(XmlPullParser parser)throws XmlPullParserException,IOException{
        parser.require(XmlPullParser.START_TAG,ns,"Item");
        LYItem item=new LYItem();
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if (name.equals("Cmd")){
                item.setCmd(readCmd(parser,name));
            }else if(name.equals("Name")){
                item.setName(readCmd(parser,name));
            }else if(name.equals("MenuList")){
                // MenuList is the only nested list under an Item; a second MenuList replaces the
                // first.
                item.setMenuList(readMenuList(parser));
            }else{
                skip(parser);
            }
        }
        return item;
    }

    private List<LYItem.option> readMenuList(XmlPullParser parser) throws XmlPullParserException,IOException{
        parser.require(XmlPullParser.START_TAG,ns,"MenuList");
        List<LYItem.option> options=new ArrayList<>();
        while (parser.next()!= XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("Option")){
                options.add(readOption(parser));
            }else {
                skip(parser);
            }
        }
        return options;
    }

    private LYItem.option readOption(XmlPullParser parser)throws XmlPullParserException,IOException{
        parser.require(XmlPullParser.START_TAG,ns,"Option");
        // Index and Id are stored as the raw text strings, with no numeric parsing.
        LYItem.option option=new LYItem.option();
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("Index")){
                option.setIndex(readCmd(parser,name));
            }else if(name.equals("Id")){
                option.setId(readCmd(parser,name));
            }else{
                skip(parser);
            }
        }
        return option;
    }

    private LYCommand readWifi(XmlPullParser parser)throws IOException,XmlPullParserException{
        LYCommand command=new LYCommand();
        parser.require(XmlPullParser.START_TAG,ns,"LIST");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("SSID")) {
                // SSID and PASSPHRASE fill the same LYCommand; if either is missing, that field is
                // left unset.
                command.setSsid(readCmd(parser, name));
            }else if(name.equals("PASSPHRASE")){
                command.setPsw(readCmd(parser,name));
            }else{
                skip(parser);
            }
        }
        return command;
    }

    private List<LYRemoteFile> readRemoteFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<LYRemoteFile> files=new ArrayList<>();
        parser.require(XmlPullParser.START_TAG,ns,"LIST");
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            // Each ALLFile wraps one File, and one entry is added per ALLFile.
            if(name.equals("ALLFile")){
                files.add(readAllFile(parser));
            }else {
                skip(parser);
            }
        }
        return files;
    }

    private LYRemoteFile readAllFile(XmlPullParser parser)throws XmlPullParserException,IOException{
        parser.require(XmlPullParser.START_TAG,ns,"ALLFile");
        // Stays null when the ALLFile holds no File child. With several File children, only the
        // last one is kept.
        LYRemoteFile file=null;
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("File")){
                file=readLYFile(parser);
            }else {
                skip(parser);
            }
        }
        return file;
    }

    private LYRemoteFile readLYFile(XmlPullParser parser)throws XmlPullParserException,IOException{
        parser.require(XmlPullParser.START_TAG,ns,"File");
        LYRemoteFile file=new LYRemoteFile();
        while (parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG){
                continue;
            }
            String name=parser.getName();
            if(name.equals("NAME")){
                file.setName(readCmd(parser,name));
            }else if(name.equals("FPATH")){
                file.setPath(readCmd(parser,name));
            }else if(name.equals("SIZE")){
                // Unlike the other fields, SIZE is parsed to a long, so empty or non-numeric text
                // throws and the whole remote file list call returns null.
                file.setSize(Long.parseLong(readCmd(parser,name)));
            }else if(name.equals("TIMECODE")){
                file.setTimeCode(readCmd(parser,name));
            }else if(name.equals("TIME")){
                file.setTime(readCmd(parser,name));
            }else if(name.equals("ATTR")){
                file.setAttr(readCmd(parser,name));
            } else {
                skip(parser);
            }
        }
        return file;
    }

    /**
     * 跳过解析不需要的标签
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void skip(XmlPullParser parser)throws XmlPullParserException,IOException{
        // Precondition: the parser must be on a start tag. The IllegalStateException is also
        // caught by the public methods, which then return null.
        if(parser.getEventType()!=XmlPullParser.START_TAG){
            throw new IllegalStateException();
        }
        // depth counts open elements, starting with the current one. For <a><b><c/></b></a>, the
        // steps are: start b gives 2, start c gives 3, end c gives 2, end b gives 1, end a gives
        // 0. The loop stops with the parser on a's end tag, as the callers' loops expect.
        int depth=1;
        while (depth!=0){
            switch (parser.next()){
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                default:
                    break;
            }
        }
    }
}
