/*
 * Holds one print instruction with a command, size and x/y position. The text constructor splits
 * its data into the part printed now and a remainder, which getNotPrintedData returns.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class PrintCommand {

    /**
     * The value is stored as text in realdata and printeddata, no remainder is left, and timeout
     * goes into extraValue.
     */
    public PrintCommand(String command, int size, int x, int y,int value, int timeout){
        this.command=command;
        this.size=size;
        this.x=x;
        this.y=y;
        this.realdata=String.valueOf(value);
        this.printeddata=String.valueOf(value);
        this.notprinteddata="";
        this.extraValue = timeout;
    }

    public PrintCommand(String command, int size, int x, int y,String data){
        this.command=command;
        this.size=size;
        this.x=x;
        this.y=y;
        this.realdata=data;
        int linesize2 = PrintCommand.linesize;

         // A <br> takes priority over the length limit: "AB<br>CD" prints AB and leaves CD, and AB
         // is not cut to linesize.
         if (data.contains("<br>"))
         {
            int lindex = data.indexOf("<br>");
            this.printeddata = data.length() > lindex ? data.substring(0, lindex) : data;
                  this.printeddata =  this.printeddata.replace("<br>","");
                this.notprinteddata = data.length() > lindex ? data.substring(lindex+4) : "";
          }
         else
        {
            // With linesize 45, a 50-character string prints its first 45 characters and leaves
            // the last 5.
            this.printeddata = data.length() > linesize2 ? data.substring(0, linesize2) : data;
            this.notprinteddata = data.length() > linesize2 ? data.substring(linesize2) : "";
        }



        this.extraValue = 0;
    }

    /**
     * Read at construction, so a change affects only commands created afterwards.
     */
    public static int linesize = 45;
    public String command;
    public int x;
    public int y;
    public int size;
    public String printeddata;
    public String notprinteddata;
    public String realdata;
    public int extraValue;

    public String getNotPrintedData(){ return notprinteddata;}

}
