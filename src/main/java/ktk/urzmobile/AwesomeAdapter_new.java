/*
 * Binds a list of chat messages to rows that show the text, a status line and an optional picture
 * read from a local file. getView reuses rows through a ViewHolder kept in the row tag, places own
 * messages on the right and others on the left, and fills the status from the send state or from
 * the author and time. Pictures are decoded on a new thread by PhotosLoader via decodeFile. They
 * are then handed to BitmapDisplayer on the UI thread, which shows them only if the ImageView tag
 * still holds the same file path.
 */
package ktk.urzmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class AwesomeAdapter_new extends BaseAdapter {
	private Context mContext;
	private List<Message> mMessages;
	/**
	 * Size limit passed to Utils.sampleSize when choosing how far to scale pictures down.
	 */
	private static final int IMAGE_MAX_SIZE = 600;

	public AwesomeAdapter_new(Context context, List<Message> messages) {
		mContext = context;
		mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Applies the same placement getView sets inline: others' rows go left with margins 20/5/60/5,
	 * and own rows go right with 60/5/30/4, so the wider side margin sits opposite the sender.
	 */
	private void setAlignment(ViewHolder holder, boolean isMe) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (!isMe) {
			holder.ll.setGravity(Gravity.LEFT);
			holder.ll.setPadding(15, 5, 15, 5);
			lp.gravity = Gravity.LEFT;
			lp.setMargins(20, 5, 60, 5);
		} else {
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(60, 5, 30, 4);
			holder.ll.setGravity(Gravity.RIGHT);
			holder.ll.setPadding(15, 5, 15, 5);
		}

		holder.ll.setLayoutParams(lp);
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = (Message) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row_new, parent, false);
			holder.message = (TextView) convertView.findViewById(R.id.chatRowMsgText);
			holder.status = (TextView) convertView.findViewById(R.id.chatRowStatus);
			holder.imgView = (ImageView) convertView.findViewById(R.id.chatRowImg);
			holder.ll = (LinearLayout) convertView.findViewById(R.id.chatRowRootLayot);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Reset on every bind because an ERROR row turns it red, and the row may be reused for
		// another message.
		holder.status.setTextColor(Color.GRAY);

		holder.message.setText(message.getMessage());

		// Cleared so a reused row does not show the previous picture while the new one loads. The
		// tag records which path this row now wants, or null.
		holder.imgView.setImageDrawable(null);
		holder.imgView.setTag(message.getFileUrl());
		if (message.getFileUrl() != null) {
			// Only an existing, non-empty file is decoded; otherwise the image view stays visible
			// but empty.
			if (new File(message.getFileUrl()).isFile() && new File(message.getFileUrl()).length() > 0) {
				new Thread(new PhotosLoader(message.getFileUrl(), holder.imgView)).start();
			}
			holder.imgView.setVisibility(View.VISIBLE);
		} else {
			holder.imgView.setVisibility(View.GONE);
		}

		if (message.isMine()) {
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(60, 5, 30, 4);
			holder.ll.setGravity(Gravity.RIGHT);
			holder.ll.setPadding(15, 5, 15, 5);

			// A sent message shows the time, or the word null when time is missing. Queued,
			// sending and failed states replace that with their own label.
			if (message.status == Message.SendStatus.SENT)
				holder.status.setText("Я, " + (message.getTime() == null ? "null" : message.getTime()));
			else {
				if (message.status == Message.SendStatus.INQUERY)
					holder.status.setText("в очереди");

				if (message.status == Message.SendStatus.SENDING)
					holder.status.setText("отправляется...");

				if (message.status == Message.SendStatus.ERROR) {
					holder.status.setText("не отправлено");
					holder.status.setTextColor(Color.RED);
				}
			}
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.ll.setGravity(Gravity.LEFT);
			holder.ll.setPadding(15, 5, 15, 5);
			lp.gravity = Gravity.LEFT;
			lp.setMargins(20, 5, 60, 5);

			// Without an author, only the time is shown.
			if (message.getAuthor() == null || message.getAuthor().length() == 0) {
				holder.status.setText(message.getTime());
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setText(message.getAuthor() + ", " + message.getTime());
				holder.status.setVisibility(View.VISIBLE);
			}
		}

		// Rows with no text, such as picture-only messages, hide the text view.
		if (holder.message.getText().equals(""))
			holder.message.setVisibility(View.GONE);
		else
			holder.message.setVisibility(View.VISIBLE);
		if (holder.status.getText().equals(""))
			holder.status.setVisibility(View.GONE);

		holder.ll.setLayoutParams(lp);

		return convertView;

	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second uses them to pick
	 * a sample size and decodes the scaled bitmap. The stream is reopened because the first pass
	 * consumed it. Returns null if the file cannot be opened, read or decoded, and the displayer
	 * then skips it.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = Utils.sampleSize(o, IMAGE_MAX_SIZE);
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	class PhotosLoader implements Runnable {
		ImageView i;
		String u;

		PhotosLoader(String u, ImageView i) {
			this.i = i;
			this.u = u;
		}

		@Override
		public void run() {
			Bitmap bmp = decodeFile(new File(u));
			BitmapDisplayer bd = new BitmapDisplayer(bmp, i, u);
			// The image view's context must be an Activity, or this cast fails on the loader
			// thread.
			Activity a = (Activity) i.getContext();
			a.runOnUiThread(bd);
		}
	}

	class BitmapDisplayer implements Runnable {
		ImageView i;
		Bitmap bitmap;
		String u;

		public BitmapDisplayer(Bitmap b, ImageView i, String u) {
			this.i = i;
			bitmap = b;
			this.u = u;
		}

		public void run() {
			// A recycled row now shows another message; its own loader sets its image.
			if (bitmap != null && u.equals(i.getTag()))
				i.setImageBitmap(bitmap);
		}
	}

	/**
	 * Child views are found once at inflation and stored in the row tag, so rebinding skips
	 * findViewById.
	 */
	private static class ViewHolder {
		TextView message;
		TextView status;
		ImageView imgView;
		LinearLayout ll;
	}
}
