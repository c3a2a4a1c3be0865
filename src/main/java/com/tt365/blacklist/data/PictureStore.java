/*
 * Reads and writes per-document picture files under TT365.dirExtra, in folders laid out as user
 * id, then document id. loadPicture and loadPictures turn files in a document's img150s folder
 * into ImagePackets. savePicture writes a PictureStore's data bytes plus a side file of index, crc
 * and tags, and deleteFolder removes a document folder with everything under it. The instance
 * fields carry one document's metadata and data for savePicture.
 */
package com.tt365.blacklist.data;

import com.tt365.TT365;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class PictureStore
{
	public String caption="";

	public long timestamp=0L;

	// 写入.ct文件的二进制数据
	public byte[] data=null;

	public int index=0;

	public long size=0L;

	// 校验码
	public long crc=0L;

	public int flags=0;

	// 标签
	public short tagCount=0;
	public ArrayList tags=null;

	public ArrayList pictureList=new ArrayList();

	public PageEntry[] pictureArray=new PageEntry[0];

	public int width=0;
	public int height=0;
	public int rotation=0;
	public int x=0;
	public int y=0;

	public long lastModified=-1;
	public int lastIndex=-1;

	public static ImagePacket loadPicture(long userId,int artId,String url)
	{
		// An ImagePacket is always returned; it is filled only when url is non-null and the
		// matching file exists. The extension becomes .ttjpg, so a.jpg maps to a.ttjpg, and a name
		// with no dot is used as is.
		ImagePacket ii=new ImagePacket();
		try
		{
			if(url!=null)
			{
				File packetsDir=new File(TT365.dirExtra,userId+"");
				File artPacketsDir=new File(packetsDir,""+artId);
				File photosDir=new File(artPacketsDir,"img150s");

				// 用户号与文档号，存在，及图片目录存在才解码
				if(packetsDir.exists()&&artPacketsDir.exists()&&photosDir.exists())
				{
					int interval=url.lastIndexOf(".");
					String filename=(interval!=-1)?url.substring(0,interval)+".ttjpg":url;

					File imageFile=new File(photosDir,filename);
					if(imageFile.exists())
					{
						ii.sourceFile=imageFile;
						// index holds the file length in bytes, cast to int.
						ii.index=(int)imageFile.length();
						ii.mediaSource=FrameCursor.load(imageFile);
					}
				}
			}
		} catch(Throwable ex)
		{
			System.out.println("ex1="+ex.toString());
		}
		return ii;
	}

	// 加载目录中所有图片
	public static ArrayList loadPictures(long userId,int artId)
	{
		// Each file in img150s becomes an ImagePacket named by its file name, in the unspecified
		// order of listFiles; a missing folder gives an empty list.
		ArrayList allimages=new ArrayList();

		try
		{
			File packetsDir=new File(TT365.dirExtra,userId+"");
			File artPacketsDir=new File(packetsDir,""+artId);
			File photosDir=new File(artPacketsDir,"img150s");

			// 用户号与文档号，存在，及图片目录存在才解码
			if(packetsDir.exists()&&artPacketsDir.exists()&&photosDir.exists())
			{
				File[] files=photosDir.listFiles();

				if(files!=null&&files.length>0)
				{
					for(int i=0;i<files.length;i++)
					{
						ImagePacket ii=new ImagePacket();
						{
							ii.imageId=files[i].getName();
							ii.sourceFile=files[i];
							ii.index=(int)files[i].length();
							ii.mediaSource=FrameCursor.load(files[i]);
						}
						allimages.add(ii);
					}
				}
			}
		} catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		return allimages;
	}

	public static void savePicture(long userId,PictureStore pi)
	{
		File dataFile;
		File codeFile;
		try
		{
			// The document folder is named by pi.index. Folders are created as needed and any old
			// .ct file is replaced; a failure here returns before anything is written.
			File packetsDir=new File(TT365.dirExtra,userId+"");
			if(!packetsDir.exists()) packetsDir.mkdir();
			File artPacketsDir=new File(packetsDir,""+pi.index);
			if(!artPacketsDir.exists()) artPacketsDir.mkdir();
			dataFile=new File(artPacketsDir,pi.index+".ct");
			if(dataFile.exists()) dataFile.delete();
			dataFile.createNewFile();

			codeFile=new File(artPacketsDir,pi.index+".etag");
			if(codeFile.exists()) codeFile.createNewFile();

			// 新建评论目录
			File commentsDir=new File(artPacketsDir,"comments");
			if(!commentsDir.exists()) commentsDir.mkdir();
		} catch(Throwable ex)
		{
			return;
		}

		// 保存二进制数据
		try
		{
			FileOutputStream fos=null;
			try
			{
				fos=new FileOutputStream(dataFile);
				// A failed data write deletes the partial .ct file and skips the .etag file
				// entirely.
				fos.write(pi.data);
				fos.flush();
			} catch(Throwable ex)
			{
				ex.printStackTrace();
				FileUtil.syncAndClose(fos);
				dataFile.delete();
				return;
			}
			FileUtil.syncAndClose(fos);

			fos=null;
			try
			{
				fos=new FileOutputStream(codeFile);
				// 索引+crc+标签数量+标签
				fos.write(ByteCodec.encodeUnsignedShort(pi.index));
				fos.write(ByteCodec.encodeLong(pi.crc));
				// 标签
				fos.write(ByteCodec.encodeShort(pi.tagCount));
				for(int i=0;i<pi.tagCount;i++)
				{
					fos.write(ByteCodec.encodeUtf8Prefixed((String)pi.tags.get(i)));
				}
				fos.flush();
			} catch(Throwable ex)
			{
				// A failure here is only logged; the .ct file already written is kept.
				ex.printStackTrace();
			}
			FileUtil.syncAndClose(fos);
		} catch(Throwable ex)
		{
		}
	}

	// 删除
	private static void deleteRecursively(File f)
	{
		try
		{
			// Deletes a folder's contents depth first and then the folder itself. A plain file or
			// missing path is left untouched, and a failure on one entry does not stop the rest.
			if(f==null) return;
			if(f.exists()&&f.isDirectory())
			{
				try
				{
					File[] files=f.listFiles();
					if(files!=null)
					{
						for(int i=0;i<files.length;i++)
						{
							try
							{
								if(files[i].isDirectory())
								{
									deleteRecursively(files[i]);
								}
								files[i].delete();
							} catch(Throwable ex)
							{
							}
						}
					}
				} catch(Throwable ex)
				{
				}

				f.delete();
			}
		} catch(Throwable ex)
		{
		}
	}

	public static void deleteFolder(long userId,int id)
	{
		// Removes the document's whole folder for this user, including images, data files and
		// comments.
		File packetsDir=new File(TT365.dirExtra,userId+"");
		if(packetsDir.exists())
		{
			File artPacketsDir=new File(packetsDir,""+id);
			deleteRecursively(artPacketsDir);
		}
	}
}
