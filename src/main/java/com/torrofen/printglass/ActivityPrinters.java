/*
 * Runs a Glass card flow that finds Wi-Fi printers, lists them as scrollable cards, and prints the
 * one image named by the "imageid" intent extra on the printer the user taps. onCreate starts
 * discovery. Its callback stores the printer list and posts MESSAGE_DISCOVERY_FINISH so the
 * Handler can build the cards. Tapping a card sets currentPrinter and chains driver lookup,
 * printer setup and printing through callback objects. Each callback updates shared state (the
 * printing card text, the progress slider) and posts a message so the Handler swaps or redraws the
 * content view. MODE decides whether a tap restarts discovery or closes the activity.
 */
package com.torrofen.printglass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printglass.utils.ImagePage;
import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.IFindDriversCallback;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.flurry.android.FlurryAgent;
import com.google.android.glass.touchpad.Gesture;
import com.google.android.glass.touchpad.GestureDetector;
import com.google.android.glass.widget.CardBuilder;
import com.google.android.glass.widget.CardScrollAdapter;
import com.google.android.glass.widget.CardScrollView;
import com.google.android.glass.widget.Slider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class ActivityPrinters extends Activity {

	/**
	 * Holds one of the MESSAGE_ constants and is 0 until the first discovery starts. Only the tap
	 * gesture listener reads it.
	 */
	private int MODE = 0;
	/**
	 * Backing list for PrintersCardScrollAdapter. It is cleared whenever discovery or printing
	 * starts, then refilled with one card per printer in listPrinters order, so an adapter
	 * position equals a printer index.
	 */
	private List<CardBuilder> mCards;
	private CardScrollView mCardScrollView;
	private PrintersCardScrollAdapter mAdapter;
	private Slider mSliderPrinting, mSlider, mSliderScroller;
	private Slider.Indeterminate mSliderIndeterminate;
	private Slider.Determinate mSliderPrintingProcess;
	private GestureDetector mGestureDetector;
	/**
	 * Read from the intent in onCreate, defaulting to 0 when the extra is absent, and handed to
	 * ImagePage in print().
	 */
	private long imageId;
	private View discoverCardView, printingCardView;
	private CardBuilder printingCard, finishCard;
	
	/**
	 * These codes double as MODE values. MESSAGE_PRINTING is also posted repeatedly just to redraw
	 * the printing card.
	 */
	static final int MESSAGE_DISCOVERY_START = 10;
	static final int MESSAGE_DISCOVERY_FINISH = 11;
	static final int MESSAGE_PRINTING_FINISH = 12;
	static final int MESSAGE_PRINTING = 13;
	
	/**
	 * Written only by discoverCallback. It is null from start() until printerFound delivers a
	 * list.
	 */
	private List<IPrinter> listPrinters;
	
	/**
	 * Static, so it outlives this activity instance. It is set on item click and read by the
	 * driver, setup and print steps.
	 */
	public static IPrinter currentPrinter;
	
	private static ITransportType defaultTransportType;
	
	private static IDriverHandle defaultDriverHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.logEvent("ActivityPrinters");
		
		
		imageId = getIntent().getLongExtra("imageid", 0);
		
		mCards = new ArrayList<CardBuilder>();
		mCardScrollView = new CardScrollView(this);
		mAdapter = new PrintersCardScrollAdapter();
		mCardScrollView.setAdapter(mAdapter);
		
		mCardScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes listPrinters directly, which relies on mCards having been
				// built in the same order.
				currentPrinter = listPrinters.get(position);
				startPrinting();
			}
		});

		discoverCardView = new CardBuilder(this, CardBuilder.Layout.MENU).setFootnote(getString(R.string.label_scan_printer)).getView();
		printingCard = new CardBuilder(this, CardBuilder.Layout.MENU).setText(getString(R.string.label_sending));
		printingCardView = printingCard.getView();
		finishCard = new CardBuilder(this, CardBuilder.Layout.MENU).setFootnote(getString(R.string.label_images_return));
		
		mSliderScroller = Slider.from(mCardScrollView);
		mSlider = Slider.from(discoverCardView);
		mSliderPrinting = Slider.from(printingCardView);

		mGestureDetector = new GestureDetector(this).setBaseListener(mBaseListener);
		// Posting the message rather than calling startDiscover lets discovery begin from the
		// message queue after onCreate returns.
		handler.sendEmptyMessage(MESSAGE_DISCOVERY_START);
	}
	
	private void startPrinting(){
		MODE = MESSAGE_PRINTING;
		
		mCardScrollView.deactivate();
		mCards.clear();
		setContentView(printingCardView);
		// The slider runs from 0 to 100. Setup percentages and page progress both move it; for
		// example, sendingPage with progress 40 places it at 40 of 100.
		mSliderPrintingProcess = mSliderPrinting.startDeterminate(100, 0);
		mSliderPrintingProcess.show();

		// Printing continues only when findDriversCallback.finish runs, which leads on to setup
		// and then print().
		PrintGlass.printersManager.findDrivers(currentPrinter, findDriversCallback);
		
	}
	
	private void startDiscover(){
		
		MODE = MESSAGE_DISCOVERY_START;
		
		mCardScrollView.deactivate();
		mCards.clear();
		
		setContentView(discoverCardView);
		mSliderIndeterminate = mSlider.startIndeterminate();
		// Results arrive through discoverCallback; the screen stays on the scanning card until its
		// finish posts a message.
		PrintGlass.printersManager.startQuickDiscoverWiFi(discoverCallback);
		
	}
	
	private final GestureDetector.BaseListener mBaseListener = new GestureDetector.BaseListener() {
		
		@Override
		public boolean onGesture(Gesture gesture) {
			// Only taps are consumed. MODE stays MESSAGE_DISCOVERY_START during scanning, on the
			// printer list and on the no-printer alert, so a tap then restarts discovery. After
			// startPrinting, a tap closes the activity.
			if (gesture == Gesture.TAP) {
				if(MODE == MESSAGE_DISCOVERY_START){
					startDiscover();
				}
				if (MODE == MESSAGE_PRINTING){
					finish();
				}
				return true;
			} else {
				return false;
			}
		}
	};
	
	/**
	 * Built with no Looper argument, so messages are handled on the thread that creates the
	 * activity, and every setContentView call happens there.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			View view;
			switch (msg.what) {
				case MESSAGE_DISCOVERY_START:
					startDiscover();
				break;
				case MESSAGE_DISCOVERY_FINISH:
					mSliderIndeterminate.hide();
					// Null or empty means no printer was found since start() reset the list.
					if (listPrinters != null && !listPrinters.isEmpty()) {
						for (int i = 0; i < listPrinters.size(); i++){
							
							mCards.add(
								new CardBuilder(ActivityPrinters.this, CardBuilder.Layout.TEXT)
								.setText(listPrinters.get(i).getName())
								.setFootnote(getString(R.string.label_tap_print)
							));
							
							// Each card is appended before its insertion animation runs at the
							// same index i.
							mCardScrollView.animate(i, CardScrollView.Animation.INSERTION);
						}
						// The scroller is sized to the printer count; for example, 3 printers give
						// 3 positions, starting at 0.
						mSliderScroller.startScroller(listPrinters != null ? listPrinters.size() : 0, 0);
						mCardScrollView.activate();
						setContentView(mCardScrollView);
					
					} else {
						// The alert footnote invites a tap, which restarts discovery because MODE
						// is still MESSAGE_DISCOVERY_START.
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						view = new CardBuilder(ActivityPrinters.this, CardBuilder.Layout.ALERT)
							.setIcon(R.drawable.ic_warning_150)
							.setText(R.string.label_no_printer)
							.setFootnote(R.string.label_tap_rediscoverr)
						.getView();

						setContentView(view);
						audioManager.playSoundEffect(11);
					}
				break;
				case MESSAGE_PRINTING_FINISH:
					// The Result arrives in msg.obj, as packed by printCallback.finish.
					Result result = (Result) msg.obj;
					mSliderPrintingProcess.hide();
					switch (result) {
						case OK:
							finishCard.setText(R.string.label_print_succesfull);
							finishCard.setIcon(R.drawable.ic_done_150);
						break;
					
						default:
							// Failures are described by the Result's ResultType through
							// getResultTypeMessage, not by the Result itself.
							finishCard.setText(getResultTypeMessage(result.getType(), true));
							finishCard.setIcon(R.drawable.ic_warning_150);
						break;
					}
					setContentView(finishCard.getView());
				break;
				case MESSAGE_PRINTING:
					// shows the printing card's current text
					printingCard.getView(printingCardView, null);
				break;

			}
		}
	};
	
	/**
	 * start() clears the list, printerFound stores the list it is given, and finish posts
	 * MESSAGE_DISCOVERY_FINISH without looking at its result.
	 */
	protected IDiscoverCallback discoverCallback = new IDiscoverCallback() {
		
		@Override
		public void start() {
			listPrinters = null;
		}
		
		@Override
		public void printerFound(List<IPrinter> printers) {
			// Each call replaces the stored list rather than adding to it, so the last delivered
			// list is what gets shown.
			listPrinters = printers;
		}
		
		@Override
		public void finish(Result result) {
			handler.sendEmptyMessage(MESSAGE_DISCOVERY_FINISH);
		}
	};
	
	
	/**
	 * Uses the printer's first transport type and the first driver found for it. Setup starts only
	 * if both exist; else the printer is shown as not supported.
	 */
	private IFindDriversCallback findDriversCallback = new IFindDriversCallback() {
		
		@Override
		public void start() {
			
		}
		
		@Override
		public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> driverHandles) {
			List<ITransportType> transportList = currentPrinter.getTransportTypeList();
			if (transportList != null && transportList.size()>0) {
				defaultTransportType = currentPrinter.getTransportTypeList().get(0);
				List<IDriverHandle> driverHandlesList = driverHandles.get(defaultTransportType);
				if (driverHandlesList != null && driverHandlesList.size()>0) {
					defaultDriverHandle = driverHandles.get(defaultTransportType).get(0);
					// On success, control moves to setupPrinterCallback and this method returns
					// before the unsupported-printer report below.
					PrintGlass.printersManager.setup(currentPrinter, defaultDriverHandle, defaultTransportType, true, setupPrinterCallback);
					return;
				}
			}
			// An unsupported printer is reported through printCallback.finish, so it ends on the
			// same finish card as a print failure.
			Result result = Result.SETUP_ERROR;
			result.setType(ResultType.ERROR_PRINTER_UNSUPPORTED);
			printCallback.finish(result, 0, 0);
		}
	};
	
	/**
	 * finish() prints once setup has succeeded, and else shows the setup result.
	 */
	private ISetupPrinterCallback setupPrinterCallback = new ISetupPrinterCallback() {

		@Override
		public void start() {
			// Set the text first, then post MESSAGE_PRINTING so the Handler redraws the card with
			// it.
			printingCard.setText(R.string.label_printer_setup);
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}

		@Override
		public void libraryPackInstallationProcess(int percent) {
			mSliderPrintingProcess.setPosition(percent);
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}

		@Override
		public void finish(Result result) {
			// Printing begins only after setup has finished, and only when it succeeded.
			if (result == Result.OK) {
				print();
			} else {
				printCallback.finish(result, 0, 0);
			}
		}
	};
	

	/**
	 * Every progress step reposts MESSAGE_PRINTING to refresh the printing card. finish forwards
	 * the Result to the Handler.
	 */
	private IPrintCallback printCallback = new IPrintCallback() {
		
		@Override
		public boolean needCancel() {
			// Always returns false, so the job is never asked to cancel.
			return false;
		}
		
		@Override
		public void start() {
			printingCard.setText(R.string.label_sending);
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}
		
		@Override
		public void startingPrintJob() {
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}
		
		@Override
		public void preparePage(int pageNum) {
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}
		
		@Override
		public void sendingPage(int pageNum, int progress) {
			mSliderPrintingProcess.setPosition(progress);
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}
		
		@Override
		public void finishingPrintJob() {
			handler.sendEmptyMessage(MESSAGE_PRINTING);
		}
		
		@Override
		public void finish(Result result, int pagesCount, int pagesPrinted) {
			// The page counts are dropped; only the Result travels in the message.
			Message msg = new Message();
			msg.what = MESSAGE_PRINTING_FINISH;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	};

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Touchpad events go to the gesture detector first; only those it does not consume reach
		// the default handling.
		if (mGestureDetector.onMotionEvent(event)) {
			return true;
		}
		return super.onGenericMotionEvent(event);
	}
	
	
	/**
	 * Builds a one-page job from a single ImagePage for imageId and sends it under the job name
	 * "PrintGlass", with printCallback receiving the progress.
	 */
	void print() {
		Vector<IPage> pages = new Vector<IPage>(1);
		pages.add(new ImagePage(this, imageId));
		
		FlurryAgent.logEvent("Print data Images");
		
		currentPrinter.print("PrintGlass", pages, 1, printCallback);
	}

	/**
	 * Reads mCards live, so the card list must be changed before animating or activating the
	 * scroll view.
	 */
	private class PrintersCardScrollAdapter extends CardScrollAdapter{

		@Override
		public int getPosition(Object item) {
			return mCards.indexOf(item);
		}

		@Override
		public int getCount() {
			return mCards.size();
		}

		@Override
		public Object getItem(int position) {
			return mCards.get(position);
		}
		
		@Override
		public int getViewTypeCount() {
			// The view type count comes from CardBuilder, so recycled views are matched to the
			// layout of each card.
			return CardBuilder.getViewTypeCount();
		}
		
		@Override
		public int getItemViewType(int position){
			return mCards.get(position).getItemViewType();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mCards.get(position).getView(convertView, parent);
		}
	}
	
	/**
	 * Starts from the name of the result's ResultType and replaces it with localized text for four
	 * error kinds. Any other Result, such as OK, returns that ResultType name.
	 */
	public String getResultMessage(Result result, boolean english) {

		  String strMessage;
		  ResultType rt = result.getType();

		  
		  strMessage = rt.toString();
		  Resources resources = getResources();
		  switch (result) {
		  
		    case DISCOVER_ERROR:
		      strMessage = resources.getString(R.string.error_discover);
		      break;
		    case PRINTING_ERROR:
		      strMessage = resources.getString(R.string.error_printing);
		      break;
		    case SETUP_ERROR:
		      strMessage = resources.getString(R.string.error_setup);
		      break;
		    case SCAN_ERROR:
		      strMessage = resources.getString(R.string.error_scanning);
		      break;
		  }
		  return strMessage;

	}
	
	
	/**
	 * Maps each listed ResultType to a string resource. EMPTY uses the type's own getMessage, and
	 * any type not listed falls back to its toString.
	 */
	public String getResultTypeMessage(ResultType rt, boolean english) {

		  String strMessage;

		  Resources resources = getResources();

		  switch (rt) {
		    case EMPTY:
		      strMessage = rt.getMessage();
		      break;
		    case ERROR_ETHERNET:
		      strMessage = resources.getString(R.string.error_ethernet);
		      break;
		    case ERROR_BLUETOOTH:
		      strMessage = resources.getString(R.string.error_bluetooth);
		      break;
		    case ERROR_CLOUD:
		      strMessage = resources.getString(R.string.error_cloud);
		      break;
		    case ERROR_CLOUD_AUTHORIZATION_FAILED:
			  strMessage = resources.getString(R.string.error_cloud_authorization_failed);
			  break;
		    case ERROR_SMB:
		      strMessage = resources.getString(R.string.error_smb);
		      break;
		    case ERROR_TRANSPORT:
		      strMessage = resources.getString(R.string.error_transport);
		      break;
		    case ERROR_DRIVER:
		      strMessage = resources.getString(R.string.error_driver);
		      break;
		    case ERROR_LIBRARY_PACK_NOT_INSTALLED:
		      strMessage = resources.getString(R.string.error_library_pack_not_installed);
		      break;
		    case ERROR_LIBRARY_PACK_INSTALLATION:
		      strMessage = resources.getString(R.string.error_library_pack_installation);
		      break;
		    case ERROR_INTERNAL:
		      strMessage = resources.getString(R.string.error_internal);
		      break;
		    case ERROR_UNAUTHORIZED:
		      strMessage = resources.getString(R.string.error_unauthorized);
		      break;
		    case ERROR_PRINTER_UNSUPPORTED:
		      strMessage = resources.getString(R.string.error_printer_unsupported);
		      break;
		    case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
		      strMessage = resources.getString(R.string.error_printer_off);
		      break;
		    case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
		      strMessage = resources.getString(R.string.error_out_of_memory_page_size_too_large);
		      break;
		    case ERROR_NO_CONNECTION:
		      // ERROR_NO_CONNECTION reuses the wizard's no-internet text instead of an error_
		      // resource.
		      strMessage = resources.getString(R.string.wizard_text_no_internet);
		      break;
		    case ERROR_SCANNING:
		      strMessage = resources.getString(R.string.error_scanning);
		      break;
		    default:
		      strMessage = rt.toString();
		      break;
		  }
		  return strMessage;
	}

	

	

}
