/*
 * A plain data holder for one feed entry: text, author, two counters and an optional item list.
 */
package com.tt365.net;

import java.util.ArrayList;

public final class FeedItem
{
 public String text;
 public String author;
 public int count;
 public int limit;
 public ArrayList items;
 
 public FeedItem()
  {
   this.text="";
   this.author="";
   this.count=0;
   this.limit=0;
   this.items=null;
  }
}
