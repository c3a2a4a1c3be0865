package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;

import java.io.File;

public final class PhotoInfo {
   public String name = "";
   public byte kind = 0;
   public byte status = 0;
   public short width = 0;
   public byte level = 0;
   public short count = 0;
   public byte quality = 0;
   public byte orientation = 0;
   public long timestamp = 0L;
   public long fileSize = 0L;
   public long uploadId = 0L;
   /**
    * Same "-1.0" placeholder the login packet sends when no position is known.
    */
   public String latitude = "-1.0";
   public String longitude = "-1.0";
   public byte mode = -1;
   public String title = "";
   public String description = "";
   public String url = "";
   public long createdAt = 0L;
   public int index = 0;
   public String path = null;
   public int rank = -1;
   public boolean selected = false;
   public HitBox extras = new HitBox();
   public int imageWidth = 0;
   public int imageHeight = 0;
   public int rotation = 0;
   public byte uploadState = 2;
   public byte retries = 0;
   public byte priority = 1;
   public short errorCode = -1;
   public byte syncState = -2;
   public String cacheKey = null;
   public File cacheFile = null;
   public FrameCursor thumbnail = null;
   public boolean cached = false;
   public boolean dirty = false;
   public long photoId = 0L;
   public boolean deleted = false;
   // Shown with a star until the list is opened (setContactStarred).
   public boolean starred = false;
   // Friend's extra info, handed to the profile page.
   public String detail = "";
   public boolean isFriend = false;
   // Where the name was drawn last, for hit tests on the row.
   public int nameX = 0;
   public int nameY = 0;
   public int nameWidth = 0;

   /**
    * Points cacheFile at "<photoId>.ttjpg" in the photo cache directory and loads it. A photoId of
    * 0 leaves both fields untouched. Errors are swallowed, so thumbnail can stay unset while
    * cacheFile is already assigned.
    */
   public static void loadThumbnail(PhotoInfo photo) {
      try {
         if(photo.photoId != 0L) {
            photo.cacheFile = new File(TT365.photoCacheDir, photo.photoId + ".ttjpg");
            photo.thumbnail = FrameCursor.load(photo.cacheFile);
         }
      } catch (Throwable error) {
      }

   }
   // File name of the custom message sound (say.indx), read with syncState by ChatHistory.loadSaySound.
   public String saySoundName = null;
}
