package com.tt365.media;

import android.media.MediaRecorder;
import android.os.Environment;

import com.tt365.TT365;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.util.FileUtil;

import java.io.File;
import java.util.Timer;

/**
 * Класс записи звука.
 */
public final class AudioRecorder
{
	/** Объект записи звука.*/
	static MediaRecorder recorder = null ;
	
	/** Прошедшее время*/
	private static double elapsedTime = 0;
	
	/** Выходной файл записи.*/
	public static File outputFile = null ;
	
	/** Целевой фрейм для сохранения.*/
	public static ChatFrame target = null ;
	
	/** Флаг окончания записи.*/
	public static boolean stopping = false;
	
	
	/** Максимальная продолжительность записи: 30 сек.*/
	public static int maxDuration = 30000;
	
	/** Последняя ошибка при записи.*/
	public static Throwable lastError = null ;
	
	/** Таймер отсчета прошедшего времени записи.*/
	public static Timer timer = null ;
	
	/** Задание для таймера отсчета прошедшего времени записи.*/
	public static RecordTimerTask timerTask = null ;
	
	/** Счетчик срабатываний таймера записи.*/
	public static int recordedSeconds = 0 ;
	
	/**
	 * Schedules a single run 500 ms ahead; Timer.schedule with only a delay runs once, so the task
	 * must clear timer and call this again to keep counting.
	 */
	public static void startTimer()
	{
		// Does nothing without a recorder or while a timer is still set, so only one tick chain
		// runs at a time.
		if (AudioRecorder.recorder == null || timer != null)
			return ;

		AudioRecorder.timer = new Timer();
		timerTask = new RecordTimerTask() ;
		AudioRecorder.timer.schedule(
			AudioRecorder.timerTask,
			500);
	}
	
	/**
	 * Метод начала записи звука в файл.
	 * @param f файл, в котором сохраняется аудио
	 * @return true - если есть носитель и файл задан, false - иначе.
	 */	
	public static boolean startRecording(File f)
	{
		lastError = null ;
		
		File sd = Environment.getExternalStorageDirectory();
		
		if (sd == null || !sd.exists())
		{
			TT365.mainView.showDialog(
				"无sd卡，不能录音！" ,
				0,
				null);
			
			return false;
		}
		
		if (f == null)
		{
			TT365.mainView.showDialog(
				"临时文件为空，不能录音！",
				0,
				null);
			
			return false;
		}

		outputFile = f; // amr output file
		String filePath = f.getAbsolutePath();

		// An existing recorder is left as is and true is still returned. Setup failures are shown
		// and kept in lastError, yet the result is true as well; lastError tells the cases apart.
		if (recorder == null)
		{
			try
			{
				recorder = new MediaRecorder();
				// MediaRecorder needs source, format, encoder and output file set in this order,
				// then prepare before start.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// maxDuration is in milliseconds; 30000 makes the recorder stop itself after 30
				// seconds.
				recorder.setMaxDuration(maxDuration);
				recorder.setOutputFile(filePath + "");
				
				outputFile = new File(filePath);	

				recorder.prepare();
				recorder.start();

				elapsedTime = 0;
				recordedSeconds = 0;
				stopping = false ;
				// Must come before startTimer, which skips scheduling while timer is non-null.
				timer = null;
				startTimer(); 
			}
			catch (Throwable ex)
			{
				TT365.mainView.showDialog(
					"ex=" + ex.toString(),
					0,
					null);

				lastError = ex ;
				ex.printStackTrace();
				releaseRecorder();
			}
		}

		return true;
	}

	/**
	 * Метод окончания записи звука в файл.
	 * @return true - если запись передана получателю, false - иначе.
	 */
	public static boolean stopRecording()
	{
		// Only the first call after a successful start proceeds; startRecording's setup is the
		// only place that clears the flag.
		if (stopping)
			return false ;
		
		stopping = true;
		
		System.currentTimeMillis();
		
		releaseRecorder();

		// The count only grows in timer runs, so zero means no run fired before stopping and the
		// file is dropped.
		if (recordedSeconds <= 0)
		{
			TT365.mainView.showDialog(
				"录音时间太短，无效！",
				0,
				null);
			FileUtil.deleteQuietly(outputFile) ;
		}
		else
		{
			FileAttachment file = new FileAttachment() ;
			file.file = AudioRecorder.outputFile ;
			file.duration = AudioRecorder.recordedSeconds ;
			
			// target has to be set before stopping; a null target throws here.
			target.addAttachment(file, true) ;
			
			return true ;
		}
		
		
		return false ;
		
	}

	/**
	 * Stop and release errors are swallowed so the recorder reference and the timer are cleared
	 * anyway. The timer is cancelled only when a recorder existed.
	 */
	static void releaseRecorder()
	{
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (Throwable t)
			{
			}

			try
			{
				recorder.release();
			}
			catch (Throwable t)
			{
			}

			recorder = null;
			
			try
			{
				if (timer != null)
				{
				    timer.cancel();
				}
			}
			catch (Throwable t)
			{
			}
			
			timerTask = null;
			timer = null ;
		}
	}
}
