/*
 * Builds and runs the photo-picking screen for one puzzle theme. While the theme's three pack
 * files (an atlas and two PNGs) are not all present and valid, it shows only a top bar and a
 * "downloading" header, and per-frame updates fetch the files in order. Once they are ready, it
 * shows a toolbar, a scrollable grid of puzzle tiles in rows of three on shelves, a custom
 * scrollbar, and for large custom collections a paging bar. Tiles come from a static pool shared
 * by every instance of this screen. After a finished match, a trophy flies to the played photo's
 * badge, and then the rate prompt, the more-pieces suggestion or an ad follows.
 */
package app.jigsaw.screen;

import app.core.JigsawGame;
import app.data.PuzzleConfig;
import app.data.ToastData;
import app.dialog.ConfirmDialog;
import app.dialog.HelpDialog;
import app.jigsaw.DatabaseManager;
import app.model.AnalyticsEvent;
import app.model.PhotoCategory;
import app.model.ScreenId;
import app.api.DownloadListener;
import app.photo.LevelSelector;
import app.photo.PuzzleTile;
import app.slider.OptionSlider;
import app.util.ActorUtils;
import app.util.AdConfig;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoSelectScreen extends BaseScreen {

	/**
	 * Chain of the three theme downloads. Each file has a PENDING state, where the next timer tick
	 * starts it, and an EXECUTING state, where the listener decides the next state.
	 */
	private enum DownloadState {
		PENDING_DOWNLOAD_FILE_0_ATLAS,
		EXECUTING_DOWNLOAD_FILE_0_ATLAS,
		PENDING_DOWNLOAD_FILE_1_PNG,
		EXECUTING_DOWNLOAD_FILE_1_PNG,
		PENDING_DOWNLOAD_FILE_2_PNG,
		EXECUTING_DOWNLOAD_FILE_2_PNG,
		FINISHED
	}

	public enum PopulateStage {
		NOT_STARTED,   // loading
		WAITING_POPULATE,   // loading
		WAITING_SCROLL,  // ready and waiting for scrolling to stop
		ANIMATING_TROPHY,
		FINISHED
	}

	/**
	 * Static, so every instance shares one count; show() resets it to zero.
	 */
	public static int clickCount = 0;

	private LevelSelector toolbar;
	public Table grid;
	public ScrollPane scrollPane;
	private Image scrollTrack;
	private Image scrollThumb;
	private Group scrollOverlay;


	/**
	 * Checked by render, rebuildRows, onPhotoClicked, onDeletePhoto and downloadAll so that none
	 * of them works on a screen that is still half built.
	 */
	public boolean ready = false; // set once the screen is built
	/**
	 * Only startDownload, buildScreen and the download listener move this through the chain. The
	 * listener reaches it through setDownloadState.
	 */
	private DownloadState downloadState = DownloadState.PENDING_DOWNLOAD_FILE_0_ATLAS;

	/**
	 * Raised once for every real download that is started, successful or not. At 10 the screen
	 * gives up and returns to theme selection.
	 */
	private int downloadAttempts = 0;
	/**
	 * Counts down in updateDownloads. A new download step may start only after it reaches zero or
	 * below.
	 */
	private float downloadTimer = 0;
	/**
	 * The tiles of the current page, in the order the grid shows them. It is cleared and refilled
	 * by rebuildPhotoElems, and sorted in place by rebuildRows.
	 */
	public final List<PuzzleTile> photoElems = new ArrayList<>(); // keep listed for fast access
	/**
	 * Holds tiles in creation order, and outlives this screen. findTrophyIndex and updateAllPhotos
	 * scan all of it, including tiles last used by another theme.
	 */
	private static final List<PuzzleTile> photoPool = new ArrayList<>(); // shared object-pooling between themes
	/**
	 * Shared by the top-bar back button and onBackPressed. A second back request within 5 seconds
	 * of the last one is swallowed.
	 */
	protected long lastBackTime;

	// Trophy animation
	private PopulateStage populateStage = PopulateStage.NOT_STARTED;
	private Image trophyImage;
	/**
	 * Set by scrollToTrophy to the tile whose index equals game.selectionState. It stays null if
	 * no such tile is on the page.
	 */
	private PuzzleTile trophyPhoto; // the photo the trophy flies to
	/**
	 * The scroll position of the previous frame, written every frame in WAITING_SCROLL.
	 * isScrollSettled compares it with the current scroll position.
	 */
	private float lastScrollY;
	/**
	 * Set when scrolling to the trophy begins. isScrollSettled measures its 400 ms and 2000 ms
	 * windows from this value.
	 */
	private long trophyStartTime;

	/**
	 * Number of remaining updateHintTimer downloads. Only a download that is actually requested
	 * uses one up.
	 */
	private int trophyBlinks = 5;
	private float blinkTimer = 0;

	private Group topBar;
	private Image scrollTopImage;
	private Label headerLabel;
	private Label headerShadow;
	private Button backButton;
	private Label titleLabel;
	private Label titleShadow;
	private Button scrollUpButton;
	/**
	 * The zero-based custom-photo page. Page p shows the sorted photos at positions 50p through
	 * 50p+49.
	 */
	public int pageIndex = 0;
	private PhotoControlBar photoControlBar;
	/**
	 * Time of the last accepted changePage call, used for its 200 ms double-press guard.
	 */
	private long lastPageTime;

	public PhotoSelectScreen(JigsawGame game) {
		super(game, ScreenId.SELECT_PHOTOS);
	}

	/**
	 * Called every frame from render. It returns early until buildScrollArea has created the
	 * thumb, the grid and the scroll pane. While the theme is still downloading, that is never the
	 * case.
	 */
	private void updateScrollbar() {
		if (scrollThumb == null || grid == null || scrollPane == null)
			return;

		float rowHeight = grid.getHeight();
		float parentHeight = scrollPane.getHeight();
		// The thumb is shown only when the grid is taller than the visible pane. When everything
		// fits, the thumb is hidden and nothing is positioned.
		scrollThumb.setVisible(rowHeight > parentHeight);
		if(!scrollThumb.isVisible())
			return;

		float percentage = scrollPane.getScrollPercentY(); // from 0 = top to 1 = bottom

		// compute available range
		float topLimit = scrollTrack.getY() + scrollThumb.getHeight() / 2 + 1 * scale;
		// The limits keep half a thumb plus one scaled pixel of margin from each end of the track.
		// "topLimit" is the lower y value and "bottomLimit" the higher one, because stage y grows
		// upward.
		float bottomLimit = scrollTrack.getTop() - scrollThumb.getHeight() / 2 - 1 * scale;
		float availableHeight = bottomLimit - topLimit;

		// we want to map such that 100% scroll = topLimit, 0% scroll = bottomLimit
		float targetCenterY = topLimit + (1f - percentage) * availableHeight;

		// Example: track y 100, top 500, thumb height 80, scale 1. Then topLimit is 141,
		// bottomLimit is 459 and the range is 318. At 25% scroll the center is 141 + 0.75 × 318 =
		// 379.5, and the thumb y is 339.5. At 0% the thumb sits at the top of the track.
		scrollThumb.setY(targetCenterY - scrollThumb.getHeight() / 2);

		// The scroll-up button appears once the user has scrolled halfway or further down.
		scrollUpButton.setVisible(percentage >= 0.5f);
	}

	/**
	 * The toolbar exists only after the theme download has finished, so until then the header
	 * height is reported as zero.
	 */
	@Override
	protected float getHeaderHeight() {
		if(toolbar == null)
			return 0;

		return toolbar.background.getHeight();
	}

	private void updateDownloads(float delta) {
		if (downloadState == DownloadState.FINISHED) {
			return;
		}

		// stop any download attempts if too many
		if (downloadAttempts >= 10) {
			// Leaves for theme selection only while this screen is still current, so a late frame
			// cannot pull the user off another screen. The early return stops all further download
			// steps either way.
			if (game.currentScreen == ScreenId.SELECT_PHOTOS) {
				showToast(game.strings.getNoInternetErrorMessage());
				game.setScreen(ScreenId.SELECT_THEME);
			}
			return;
		}

		// Counts the timer down by the frame time. Only when it runs out does the state machine
		// take a step, which spaces out requests by about one second.
		if ((downloadTimer -= delta) > 0) {
			return;
		}
		downloadTimer = 1; // to avoid spamming the server

		// EXECUTING and FINISHED states do nothing here. The download listener moves an EXECUTING
		// state back to a PENDING one.
		switch (downloadState) {
			case PENDING_DOWNLOAD_FILE_0_ATLAS:
				startDownload(0);
				break;
			case PENDING_DOWNLOAD_FILE_1_PNG:
				startDownload(1);
				break;
			case PENDING_DOWNLOAD_FILE_2_PNG:
				startDownload(2);
				break;
			default:
				break;
		}
	}

	// loading and scrolling animation to last entered photo
	private void updateStage() {
		// game.selectionState holds the id of the photo just played, and any value at or below
		// zero means there is no trophy to show. The FINISHED case sets it back to zero, which
		// stops this state machine until the next match.
		if (game.selectionState <= 0) {
			return;
		}

		switch (populateStage) {
			case NOT_STARTED: {
				populateStage = PopulateStage.WAITING_POPULATE;
				showTrophy();
				break;
			}
			// Waits until the grid has been filled. After that it scrolls to the photo and hides
			// its badge, so the flying trophy can take the badge's place.
			case WAITING_POPULATE: {
				if (photoElems.size() <= 0) {
					break;
				}
				populateStage = PopulateStage.WAITING_SCROLL;
				scrollToTrophy();
				if (trophyPhoto != null) {
					trophyPhoto.countBadge.setVisible(false);
				}
				break;
			}
			// Nothing is done in ANIMATING_TROPHY itself. The trophy action's last step calls
			// markTrophyDone, which moves the stage to FINISHED.
			case WAITING_SCROLL: {
				if (isScrollSettled()) {
					populateStage = PopulateStage.ANIMATING_TROPHY;
					animateTrophy();
				}
				// Kept every frame, so that the settled check in the next frame compares against
				// this frame's scroll position.
				lastScrollY = scrollPane.getScrollY();
				break;
			}
			// Runs once after the animation. It restores the badge and then starts the dialog
			// chain of showNextDialog.
			case FINISHED: {
				game.selectionState = 0;
				trophyImage.setVisible(false);
				if (trophyPhoto != null) {
					trophyPhoto.countBadge.setVisible(true);
				}

				showNextDialog();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Places a full-width row above the photo rows. It holds a centered button that starts
	 * downloading every missing photo of the theme. rebuildRows adds it only for built-in themes
	 * that have missing photos.
	 */
	private void addAllPhotosRow() {
		float padTop = 5.0F * scale;
		float padBottom = 0.1F * scale;

		Group row = new Group();
		row.setSize(getRowWidth() * 0.97F, screenHeight() * 0.18726592F);
		row.setTouchable(Touchable.childrenOnly);

		// Button
		Button button = new Button(new TextureRegionDrawable(game.board.carvedButton.get(0)),  new TextureRegionDrawable(game.board.carvedButton.get(1)));
		button.setSize(screenWidth() * 0.61333334F, screenWidth() * 0.61333334F * ActorUtils.aspectRatio(game.board.carvedButton.get(0)));
		button.setX(row.getWidth() / 2.0F - button.getWidth() / 2.0F);
		button.setY(row.getHeight() / 2.0F - button.getHeight() / 2.0F);
		// The analytics event is recorded even when the tap is then ignored because the platform
		// is busy.
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_DOWNALL);
				if(game.platform.isBusy()) {
					return;
				}
				game.ui.playButtonPress();
				downloadAll();
			}
		});
		row.addActor(button);

		// download image
		Image downloadIcon = new Image(game.board.photoCloudDownload);
		downloadIcon.setSize(button.getHeight() * 0.5F / ActorUtils.aspectRatio(game.board.photoCloudDownload),  button.getHeight() * 0.5F);
		// The icon sits about 10% of the button width in from the left edge and is centered
		// vertically. The label then fills the space between the icon and the same margin on the
		// right.
		downloadIcon.setX(button.getX() + button.getWidth() * 0.101123594F);
		downloadIcon.setY(button.getY() + button.getHeight() / 2 - downloadIcon.getHeight() / 2);
		downloadIcon.setTouchable(Touchable.disabled);
		row.addActor(downloadIcon);

		// Make label small and put it inside the button
		Label smallLabel = new Label(game.strings.getDownloadAllButtonText(), new LabelStyle(game.board.regularSmallFont, Color.WHITE));
		smallLabel.setX(downloadIcon.getX() + downloadIcon.getWidth() * 1.2F); // 1.2F to keep some space between image and text
		smallLabel.setWidth(button.getRight() - (button.getWidth() * 0.101123594F) - smallLabel.getX());
		smallLabel.setHeight(button.getHeight() * 0.7F);
		smallLabel.setY(button.getY() + button.getHeight() / 2 - smallLabel.getHeight() / 2.0F);
		smallLabel.setAlignment(Align.center);
		smallLabel.setTouchable(Touchable.disabled);
		// Shrinks the text until it fits the label box, so long translations stay inside the
		// button.
		ActorUtils.fitText(smallLabel, glyphLayout);
		row.addActor(smallLabel);

		grid.row();
		grid.add(row).padTop(padTop).padBottom(padBottom).expandX().fillX();
	}

	private void addHeaderLabels() {
		// Used only while the theme download is running. The label is centered on the whole screen
		// because no toolbar or grid exists yet.
		headerLabel = new Label(game.strings.getDownloadingBatchTitle(), new LabelStyle(game.board.boldBigFont, Color.WHITE));
		headerLabel.setSize(screenWidth() * 0.9F, screenHeight() * 0.042F);
		headerLabel.setPosition(screenWidth() * 0.5F - headerLabel.getWidth() * 0.5F, screenHeight() * 0.5F - headerLabel.getHeight() * 0.5F);
		headerLabel.setAlignment(Align.center);
		headerLabel.setTouchable(Touchable.disabled);
		ActorUtils.fitText(headerLabel, glyphLayout);

		float offsetX = headerLabel.getHeight() * 0.03F;
		float offsetY = -headerLabel.getHeight() * 0.07F;
		// The shadow is a black copy at 60% opacity, moved right by 3% and down by 7% of the label
		// height. It is added to the stage before the label so that it is drawn underneath.
		headerShadow = new Label(headerLabel.getText(), new LabelStyle(game.board.boldBigFont, Color.WHITE));
		headerShadow.setSize(headerLabel.getWidth(),  headerLabel.getHeight());
		headerShadow.setPosition(headerLabel.getX() + offsetX,  headerLabel.getY() + offsetY);
		headerShadow.setAlignment(Align.center);
		headerShadow.setFontScale(headerLabel.getFontScaleX());
		headerShadow.setColor(Color.BLACK);
		headerShadow.getColor().a = 0.6f;
		headerShadow.setTouchable(Touchable.disabled);
		stage.addActor(headerShadow);

		stage.addActor(headerLabel);
	}

	/**
	 *  Shows the rate prompt if it may be shown.
	 *
	 * @return true if the prompt was shown
	 */
	private boolean showRatePrompt() {
		// Closes any open dialog first, so that only one dialog is open at a time.
		if(!canShowRatePrompt())
			return false;

		closeDialog();
		dialog = ConfirmDialog.create(game, new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						game.recordAction(AnalyticsEvent.UI_ACPTRATE);
						game.ui.playButtonPress();
						closeDialog();

						// Both buttons close the dialog right away. The settings update and the
						// store call are posted to the platform UI thread.
						game.platform.runOnUiThread(()->{
							onAcceptRate();
						});
					}
				},
				new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						game.recordAction(AnalyticsEvent.UI_REJRATE);
						game.ui.playButtonPress();
						closeDialog();

						game.platform.runOnUiThread(()->{
							onRejectRate();
						});
					}
				}).show(stage);

		return true;
	}

	/**
	 * The top bar's height follows the aspect ratio of the flag image. The bar is placed so that
	 * its top lies 20% of its own height below the screen's top edge.
	 */
	private void buildTopBar() {
		// top bar group
		topBar = new Group();
		topBar.setSize(screenWidth() * 0.99F, screenWidth() * 0.99F * ActorUtils.aspectRatio(game.board.topTitleFlag));
		topBar.setPosition(0, screenHeight() - topBar.getHeight() * 1.2F);
		topBar.setTouchable(Touchable.childrenOnly);
		stage.addActor(topBar);

		// background
		scrollTopImage = new Image(game.board.topTitleFlag);
		scrollTopImage.setSize(topBar.getWidth(), topBar.getHeight());
		scrollTopImage.setPosition(0.0F,topBar.getHeight() / 2.0F - scrollTopImage.getHeight() / 2.0F);
		// Tapping the flag scrolls the grid to its top. Grid y grows upward, so a target of height
		// − 1 is the first row.
		scrollTopImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_SPSCRLTOP);
				if(game.platform.isBusy()) {
					return;
				}
				game.ui.playButtonPress();
				if (scrollPane != null)
					scrollPane.scrollTo(0.0F, grid.getHeight() - 1.0F, 1.0F, 1.0F);
			}
		});
		topBar.addActor(scrollTopImage);

		// arrow
		backButton = new Button(new TextureRegionDrawable(game.board.backButton.get(0)),  new TextureRegionDrawable(game.board.backButton.get(1)));
		backButton.setSize(scrollTopImage.getHeight() * 0.7F, scrollTopImage.getHeight() * 0.7F * ActorUtils.aspectRatio(game.board.backButton.get(0)));
		backButton.setPosition(screenWidth() * 0.04F, scrollTopImage.getY() + scrollTopImage.getHeight() * 0.51F - backButton.getHeight() / 2.0F);
		backButton.addListener(new ClickListener() {
			// Time of the last touch-down on the back arrow. clicked fires on release, so the
			// difference is how long the arrow was held.
			private long pressTime;
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_SPCLKBACK);
				if(game.platform.isBusy()) {
					return;
				}

				// For premium users, holding the arrow longer than one second shows the rate
				// prompt instead of leaving. Shorter presses fall through to the normal back
				// behaviour.
				if(AdConfig.isPremium() && pressTime + 1000 < System.currentTimeMillis()) { // click + hold = rate prompt
					showRatePrompt();
					return;
				}

				// Shares the 5-second lock with onBackPressed, so a button press and a system back
				// within that window leave only once.
				if(lastBackTime + 5000 >= System.currentTimeMillis()) {
					return;
				}
				lastBackTime = System.currentTimeMillis();

				game.ui.playButtonPress();
				game.setScreen(ScreenId.SELECT_THEME);
			}

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				pressTime = System.currentTimeMillis();
				return super.touchDown(event, x, y, pointer, button);
			}
		});
		topBar.addActor(backButton);

		// title text
		titleLabel = new Label(getTitle(game.theme), new LabelStyle(game.board.boldBigFont, Color.WHITE));
		titleLabel.setSize(scrollTopImage.getWidth() * 0.65F, scrollTopImage.getHeight() * 0.47F);
		titleLabel.setPosition(screenWidth() / 2.0F - titleLabel.getWidth() / 2.0F, scrollTopImage.getY() + scrollTopImage.getHeight() * 0.57F - titleLabel.getHeight() / 2.0F);
		titleLabel.setAlignment(Align.center);
		titleLabel.setTouchable(Touchable.disabled);
		ActorUtils.fitText(titleLabel, glyphLayout);

		float offsetX = titleLabel.getHeight() * 0.03F;
		float offsetY = -titleLabel.getHeight() * 0.07F;
		titleShadow = new Label(titleLabel.getText(), new LabelStyle(game.board.boldBigFont, Color.WHITE));
		titleShadow.setSize(titleLabel.getWidth(),  titleLabel.getHeight());
		titleShadow.setPosition(titleLabel.getX() + offsetX,  titleLabel.getY() + offsetY);
		titleShadow.setAlignment(Align.center);
		titleShadow.setFontScale(titleLabel.getFontScaleX());
		titleShadow.setColor(Color.BLACK);
		titleShadow.getColor().a = 0.6f;
		titleShadow.setTouchable(Touchable.disabled);
		topBar.addActor(titleShadow);

		topBar.addActor(titleLabel);
	}

	/**
	 * Builds one shelf holding the tiles at startIndex up to startIndex + 2. The row's height
	 * comes from the first tile's size × 1.32. Tiles must already be in photoElems.
	 */
	private Group buildPhotoRow(int startIndex) {
		Group row = new Group();
		row.setSize(getRowWidth() * 0.9700000286102295F, (photoElems.get(startIndex)).sizeFor(getRowWidth()) * 1.32F);

		// add row background graphic element
		Image background = new Image(game.board.shelfWithShadow);
		background.setSize(row.getWidth(), row.getWidth() * ActorUtils.aspectRatio(game.board.shelfWithShadow));
		background.setY(screenHeight() * -0.04494382F);
		row.addActor(background);

		// add photos 
		int subRowCount = Math.min(photoElems.size() - startIndex, 3);
		for (int subRowIndex = 0; subRowIndex < subRowCount; ++subRowIndex) {
			PuzzleTile element = photoElems.get(startIndex + subRowIndex);
			float Xpercentage = subRowIndex + 0.5F;
			float sectorWidth = background.getWidth() / subRowCount;
			element.setY(background.getY() + background.getHeight());
			// Each tile is centered in its own sector. Example: two tiles on a 900-wide shelf give
			// sectors 450 wide, with centers at 225 and 675.
			element.setX(background.getX() + sectorWidth * Xpercentage - element.getWidth() / 2.0F);
			element.setVisible(true);
			// Custom tiles are refreshed on every build because a page change can bind a pooled
			// tile to a different photo.
			if(game.theme == PhotoCategory.USER_CUSTOM) {
				// refresh reflects paging changes
				element.refresh();
			}
			row.addActor(element);
		}

		return row;

	}

	public float getRowWidth() {
		return screenWidth() * 0.94F;
	}

	/**
	 * Needs the toolbar and the top bar to exist already, because the pane runs from the toolbar's
	 * top edge up to 20% of the top bar's height above the bar's bottom edge.
	 */
	private void buildScrollArea() {
		grid = new Table();
		grid.setWidth(getRowWidth());
		// define scrolling area
		float mainScreenHeight = topBar.getY() + topBar.getHeight() * 0.2F - this.toolbar.background.getTop();
		this.scrollPane = new ScrollPane(grid);
		scrollPane.setSize(getRowWidth(), mainScreenHeight);
		scrollPane.setPosition(screenWidth() / 2.0F - scrollPane.getWidth() / 2.0F, this.toolbar.background.getTop());
		scrollPane.setFadeScrollBars(false);
		stage.addActor(scrollPane);


		// scroll track
		float scrollBarHeight = mainScreenHeight * 0.92F;
		this.scrollTrack = new Image(game.board.scrollHole);
		scrollTrack.setSize(screenWidth() * 0.013333334F, scrollBarHeight);
		// The track is centered in the strip between the pane's right edge and the screen's right
		// edge.
		scrollTrack.setX((scrollPane.getRight() + screenWidth()) / 2.0F - scrollTrack.getWidth() / 2.0F);
		scrollTrack.setY(this.toolbar.startButton.getTop() + this.toolbar.startButton.getHeight() * 0.25F);
		scrollTrack.setTouchable(Touchable.disabled);
		stage.addActor(scrollTrack);

		// clickable track 
		scrollOverlay = new Group();
		// An invisible group covers that whole strip and 110% of the track's height. It turns taps
		// and drags into jumps of the scroll position.
		scrollOverlay.setSize(screenWidth() - scrollPane.getRight(), scrollTrack.getHeight() * 1.1F);
		scrollOverlay.setX(scrollPane.getRight());
		scrollOverlay.setY(scrollTrack.getY() + scrollTrack.getHeight() / 2 - scrollOverlay.getHeight() / 2.0F);
		scrollOverlay.addListener(new ClickListener() {
			private void scrollToFraction(float y) {
				final float TOP_MARGIN = 0.88F;
				final float BOTTOM_MARGIN = 0.12F;

				// y is local to the overlay, so the fraction runs from 0 at the bottom to 1 at the
				// top. The outer 12% at each end snaps to nearly 0 or nearly 1, so the ends of the
				// grid can be reached.
				float fraction = y / scrollOverlay.getHeight();
				if (fraction < BOTTOM_MARGIN) {
					fraction = 0.0001F;
				}
				if (fraction > TOP_MARGIN) {
					fraction = 0.9999F;
				}

				// Example: on a 500-tall overlay, a tap at y 250 gives 0.5. With a grid 2000 tall,
				// the 50 × 50 target at y 1000 is centered in the pane.
				float ypos = fraction * (grid.getHeight());
				scrollPane.scrollTo(0f, ypos, 50, 50, false, true);
			}

			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_SPCLKSCROLL);
				game.ui.playButtonPress();
				scrollToFraction(y);
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				super.touchDragged(event, x, y, pointer);
				scrollToFraction(y);
			}
		});
		stage.addActor(scrollOverlay);

		// scroll thumb
		this.scrollThumb = new Image(game.board.scrollKnob);
		scrollThumb.setSize(scrollTrack.getWidth(), scrollTrack.getHeight() * 0.2F);
		scrollThumb.setX(scrollTrack.getX());
		// This starting y is temporary. updateScrollbar moves the thumb on the first rendered
		// frame.
		scrollThumb.setY(this.toolbar.background.getTop());
		scrollThumb.setTouchable(Touchable.disabled);
		stage.addActor(scrollThumb);
	}

	/**
	 * Checks pack file i of a theme, where 0 is the atlas and 1 and 2 are the PNGs. Any i outside
	 * 0..2 or a null theme gives false.
	 */
	public static boolean isThemeReady(JigsawGame game, PhotoCategory theme, int i) {
		if (theme == null || i <= -1 || i >= 3)
			return false;

		// if the source is stored inside APK / assets, return always true
		if (Gdx.files.internal(ActorUtils.getSmallPackPath(theme, 0)).exists()) {
			return true;
		}

		String filename = ActorUtils.getAtlasFilename(theme, i);
		FileHandle f = ActorUtils.getFile("jigsawphotos/smallpacks/", filename);
		if (!f.exists()) {
			return false;
		}
		// make sure downloaded files are of valid size
		long localFileSize = f.length();
		// The atlas is accepted only when its size is strictly between 1000 and 10000 bytes. Each
		// PNG must be larger than 50000 bytes. Files that fail these checks are kept and reported
		// as not ready.
		if (i == 0 && (localFileSize <= 1000 || localFileSize >= 10000)) {
			Gdx.app.log(PhotoSelectScreen.class.getSimpleName(), "ERROR - downloaded theme atlas header wrong size 1-10k: " + localFileSize);
			return false;
		}
		if (i >= 1 && localFileSize <= 50000) {
			Gdx.app.log(PhotoSelectScreen.class.getSimpleName(), "ERROR - downloaded theme atlas png wrong size 50k: " + localFileSize);
			return false;
		}

		// compare with the expected file size from the sizes list, to ensure the files are downloaded fully
		int expectedFileSize = game.findServerFileSize(filename);
		// A negative value means the expected size is unknown, and the file is then accepted on
		// the local checks alone.
		if (expectedFileSize < 0) {
			return true;
		}

		if (expectedFileSize == localFileSize) {
			return true;
		}

		// size mismatch: discard once it failed before, else delete the local file
		Gdx.app.log(PhotoSelectScreen.class.getSimpleName(), String.format("ERROR - downloaded atlas[%d] file wrong size from sizes TXT:  actualSize[%d] expSize[%d]", i, localFileSize, expectedFileSize));
		// game.messages records file names that already failed the size match once. A file that
		// fails a second time is reported to the server and accepted. After the first failure it
		// is deleted so that it is downloaded again.
		boolean discard = false;
		for (int j = 0; j < game.messages.size(); j++) {
			if (game.messages.get(j).equals(filename)) {
				discard = true;
			}
		}

		if (discard) {
			game.server.reportWrongFileSize(filename);
			return true;
		}

		// delete invalidly downloaded file from local storage
		f.delete();
		game.messages.add(filename);

		return false;
	}

	/**
	 * Linear search by drawingId. It returns null for a null list or when no record matches.
	 */
	private ToastData findPhotoRecord(List<ToastData> result, int index) {
		if (result == null) {
			return null;
		}

		for (ToastData data : result) {
			if (data.drawingId == index) {
				return data;
			}
		}

		return null;
	}

	private int findTrophyIndex() {
		// photoPool is in creation order and contains previous screens photos
		for (int i = 0; i < photoPool.size(); i++) {
			if (photoPool.get(i).isLocked()) {
				return photoPool.get(i).index;
			}
		}
		return -1;
	}

	private String getTitle(PhotoCategory theme) {
		String category = game.strings.getThemeName(theme);
		if (theme == PhotoCategory.USER_CUSTOM) {
			return category;
		}

		// Built-in themes must have a number after the first underscore of the enum constant's
		// name. For example, a second part of "3" gives "Name 3", and a number of 1 or less gives
		// the plain theme name.
		int categoryNumber = Integer.parseInt(theme.name().split("_")[1]);
		if (categoryNumber <= 1) {
			return category;
		} else {
			return String.format("%s %d", category, categoryNumber);
		}
	}

	/**
	 * Gives out the first pool tile that is not yet in use in this rebuild and is not marked for
	 * removal. If there is none, it creates a tile and adds it to the pool. removeUnusedPhotos
	 * clears every ready flag before a rebuild, which makes the pool reusable.
	 */
	private PuzzleTile obtainPhotoElem() {
		for (PuzzleTile element : photoPool) {
			// already in use in this rebuild cycle
			if(element.ready) {
				continue;
			}

			// We are going to dispose it - do not use!
			if(element.pressed) {
				Gdx.app.log(getClass().getSimpleName(), "getUnusedOrCreatePhotoElem: marked for deletion but still active!");
				continue;
			}

			element.ready = true;
			return element;
		}

		// No unused object to reuse, create one and add it to pool list
		PuzzleTile element = new PuzzleTile(game, getRowWidth());
		photoPool.add(element);
		element.ready = true;
		return element;
	}

	private boolean isPhotoListEmpty() {
		// True when the photo manager counts no missing photos among the current tiles. In that
		// case rebuildRows leaves out the download-all row.
		return this.game.photoManager.countMissing(photoElems) == 0;
	}

	private boolean canShowRatePrompt() {
		// Premium users may always be prompted. Everyone else must have finished at least five
		// matches and not yet rated.
		if(AdConfig.isPremium()) {
			return true;
		}

		if(this.game.settingsStore.isAppRateFinished()) {
			return false;
		}

		// don't bother user if still not yet started to learn to play
		if(this.game.settingsStore.getMatchesFinished() < 5) {
			return false;
		}

		// if user pressed "rate me later", do not ask him again too soon
		long suggestDelay = (this.game.settingsStore.getRemindMeLaterCount() > 2) ? (1000L * 60L * 60L * 100L) : 1000L * 60L * 60L * 50L;
		if((this.game.settingsStore.getLastRemindMeLater() + (suggestDelay) <= System.currentTimeMillis())) {
			return true;
		}
		else
			return false;
	}

	private boolean isScrollSettled() {
		// Over 2000 ms after the scroll started, the scroll counts as settled no matter what.
		// Under 400 ms it never does, so the check does not fire before scrolling has begun.
		if ((trophyStartTime + 2000 < System.currentTimeMillis())) {
			return true;
		}

		// dont wait for scrolling to stop if its just right after
		if ((trophyStartTime + 400 > System.currentTimeMillis())) {
			return false;
		}

		// wait for scrolling to stop
		return lastScrollY == scrollPane.getScrollY();
	}

	@Override
	public void show() {
		// reset click detector
		clickCount = 0;
		// rebuildRows refreshes lastActionTime too, so taps on photos are ignored for 500 ms after
		// the screen appears (see onPhotoClicked).
		game.lastActionTime = System.currentTimeMillis();

		// Prevent executing code when this screen hides and another screen shows
		ready = false;

		buildScreen();
		ready = true;

		// populate grid
		rebuildRows(false);
		// reset click detector, just in case
		game.lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Frees the match renderer and the small photo caches of other screens, decides the download
	 * state, and then builds only what that state allows.
	 */
	private void buildScreen() {
		// dispose unused graphics
		game.board.unloadCustomPhotos();
		game.board.disposeSmallPhotoPixmaps();
		game.renderer.dispose();
		game.ads.hide();

		// reload in memory db if needed
		if (game.photoManager.needsReload) {
			game.photoManager.refreshDownloads();
		}

		// check if photos of this theme have been downloaded yet
		if (game.theme != PhotoCategory.USER_CUSTOM) {
			// A built-in theme counts as finished only when all three files pass isThemeReady.
			// Otherwise the state keeps its current value, and updateDownloads carries on from
			// there.
			if (isThemeReady(game, game.theme, 0) && isThemeReady(game, game.theme, 1) && isThemeReady(game, game.theme, 2)) {
				setState(DownloadState.FINISHED);
			}
		} else {
			setState(DownloadState.FINISHED);
		}


		// screen background
		stage.clear();
		InputMultiplexer multiplexer = new InputMultiplexer();
		// game.inputHandler is added before the stage, so it sees each input event first.
		multiplexer.addProcessor(game.inputHandler);
		multiplexer.addProcessor(stage); // handle normal UI
		Gdx.input.setInputProcessor(multiplexer);
		Image background = new Image(game.board.staticBkg);
		background.setSize(screenWidth() * 1.006F, screenHeight() * 1.006F);
		background.setPosition(screenWidth() / 2.0F - background.getWidth() / 2.0F, screenHeight() / 2.0F - background.getHeight() / 2.0F);
		stage.addActor(background);

		buildTopBar();

		// show the header label while the theme is still downloading
		if (downloadState != DownloadState.FINISHED) {
			addHeaderLabels();
			return;
		}

		// size select toolbar
		toolbar = new LevelSelector(game, this);
		stage.addActor(toolbar);

		// list of photos in grid
		buildScrollArea();

		// scroll-up button
		scrollUpButton = new Button(new TextureRegionDrawable(game.board.scrollUpButton.get(0)),  new TextureRegionDrawable(game.board.scrollUpButton.get(1)));
		scrollUpButton.setSize(screenWidth() *  0.09F, screenWidth() *  0.09F * ActorUtils.aspectRatio(game.board.scrollUpButton.get(0)));
		scrollUpButton.setY(this.toolbar.background.getTop() - scrollUpButton.getHeight() * 0.05F);
		scrollUpButton.setVisible(false);
		scrollUpButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_SPSCRLUP);

				if(game.platform.isBusy()) {
					return;
				}

				game.ui.playButtonPress();
				if (scrollPane != null)
					scrollPane.scrollTo(0.0F, grid.getHeight() - 1.0F, 1.0F, 1.0F);
			}
		});
		stage.addActor(scrollUpButton);

		// paging bar for large custom photo collections
		if (game.theme == PhotoCategory.USER_CUSTOM && game.photoManager.getPhotoCount(PhotoCategory.USER_CUSTOM) > 50) {
			photoControlBar  = new PhotoControlBar(game, this);
			stage.addActor(photoControlBar);
		}

		// trophy image
		float highlightWidth = screenWidth() * 0.5F;
		this.trophyImage = new Image(game.board.trophyBig);
		trophyImage.setSize(highlightWidth, highlightWidth * ActorUtils.aspectRatio(game.board.trophyBig));
		trophyImage.setVisible(false);
		stage.addActor(trophyImage);

		// Raises the toolbar and the top bar above the grid, and the trophy above everything, so
		// the trophy can fly across both bars.
		scrollUpButton.setZIndex(10);
		toolbar.setZIndex(20);
		topBar.setZIndex(20);
		trophyImage.setZIndex(99);

		scrollPane.scrollTo(0.0F, grid.getHeight() - 1.0F, 1.0F, 1.0F);
	}

	private void rebuildPhotoElems() {
		// Rebuilds photoElems from scratch. Clearing the list and then freeing the pool lets
		// obtainPhotoElem hand out the same pooled tiles again.
		photoElems.clear();

		// release pooled photos marked for removal
		removeUnusedPhotos();

		// ensure all photos of current theme exist and loaded into screen
		List<PuzzleConfig> allRawPhotosOfTheme = game.matchController.getPhotosOfTheme(game.theme);
		// A built-in theme without any photos stops the screen with an exception. An empty custom
		// theme is allowed, and then only the add tile remains.
		if (game.theme != PhotoCategory.USER_CUSTOM && allRawPhotosOfTheme.size() == 0) {
			throw new RuntimeException("rebuildCurrentThemePhotoElems: allRawPhotosOfTheme.size() == 0");
		}

		// save theme and match size
		game.photoManager.cacheSavedMatches(game.theme, game.pictureSize, game.rotated);

		// custom photos are sorted by pieceCount, highest first, so every page slices the same
		// order
		if (game.theme == PhotoCategory.USER_CUSTOM) {
			// comparePhotoInfo subtracts in reverse order, so custom photos are sorted by photoId
			// with the highest first.
			Collections.sort(allRawPhotosOfTheme, (a, b)-> comparePhotoInfo(a, b));
		}

		// add 'add custom photo' tile, for custom-photos theme paging 0
		if (game.theme == PhotoCategory.USER_CUSTOM && this.pageIndex == 0) {
			// The add-photo tile is taken only on page 0 and is put before the sorted custom
			// photos.
			PuzzleTile element = obtainPhotoElem();
			// On custom page 0 the add-photo tile comes first. That page therefore holds up to 51
			// tiles, while later pages hold up to 50.
			element.bind(0, game.theme, true, null);
			element.setPhoto(game.board.customPhoto);
			element.setVisible(false); // stay invisible while waiting for visibility signal
			photoElems.add(element);
		}

		// not yet truly ready to show
		if (downloadState != DownloadState.FINISHED) {
			return;
		}

		// cache map for fast lookup batch
		List<Integer> photoIds = new ArrayList<>(photoElems.size() + 10);
		for (PuzzleConfig correspondingMyPhotoRecord : allRawPhotosOfTheme) {
			photoIds.add(correspondingMyPhotoRecord.photoId);
		}
		// Fetches all photo records in one batch for the current size and rotation.
		// findPhotoRecord then matches them by id, and a tile gets null when there is no match.
		List<ToastData> results = game.photoManager.getPhotoInfos(photoIds, game.pictureSize, game.rotated);

		// add photo elements from all photos of the current theme
		for (int photoIndex = this.pageIndex * 50; photoIndex < (this.pageIndex + 1) * 50 && photoIndex < allRawPhotosOfTheme.size(); ++photoIndex) {
			PuzzleConfig mySourcePhoto = allRawPhotosOfTheme.get(photoIndex);
			PuzzleTile element = obtainPhotoElem();
			element.bind(mySourcePhoto.photoId, mySourcePhoto.category, false, findPhotoRecord(results, mySourcePhoto.photoId));
			photoElems.add(element);
		}

		// build caches
		if (game.theme != PhotoCategory.USER_CUSTOM) {
			// The small photo pack loads asynchronously. When it is done, refreshPhotoImages puts
			// the textures on the tiles, as long as this screen is still shown.
			game.board.loadSmallPhotoPack(game.theme, ()->{refreshPhotoImages();}); // when finished, update the texture of all GUI elements
		}
	}

	/**
	 * Refreshes the lock state of every pooled tile, including tiles not on the current page.
	 */
	private void updateAllPhotos() {
		// refresh all pooled photo elements
		for(int i = 0; i < photoPool.size(); i++) {
			PuzzleTile element = photoPool.get(i);
			element.updateLock();
		}
	}

	private void removeUnusedPhotos() {
		// free all pooled elements and drop the ones marked as deleted
		List<PuzzleTile> removed = new ArrayList<>();
		for (PuzzleTile element : photoPool) {
			element.ready = false;
			if (!element.isTextureInvalid()) {
				continue;
			}
			element.pressed = true;
			removed.add(element);
		}
		for (PuzzleTile element : removed) {
			photoPool.remove(element);
		}
	}

	// Re-adds the photo elements to the grid. Elements are only rebuilt when the state
	// is not kept or when there are none yet.
	private void rebuildRows(boolean saveState) {

		// return if not yet fully loaded
		if(grid == null)
			return;
		// Returns if the screen is not built or no longer current. With saveState true the current
		// tiles are kept and only re-sorted and re-laid out, which onSettingsChanged relies on
		// after it updates their badges in place.
		if(!ready)
			return;
		if(game.currentScreen != ScreenId.SELECT_PHOTOS)
			return;

		// refresh cached map
		DatabaseManager mgr = game.photoManager;
		if (mgr.needsReload) {
			mgr.refreshDownloads();
		}

		game.lastActionTime = System.currentTimeMillis();

		// we store and re-add existing photos. an alternative is to find all button cells and re-add them them to their actors
		if(!saveState || photoElems.size() == 0) {
			rebuildPhotoElems();
		}

		game.lastActionTime = System.currentTimeMillis();

		// sort photos by completed or not
		if(game.theme != PhotoCategory.USER_CUSTOM) {
			// Built-in themes are ordered by comparePhotos. Custom themes keep the photo-id order
			// from rebuildPhotoElems.
			Collections.sort(photoElems, (a, b)-> {return comparePhotos(a, b);});
		}

		// prepare grid. Reuse screen elements (while player is looking)
		grid.clear();

		float vPadding = 5.0F * scale;

		// "download missing" button on top of non-custom-photo themes
		if(game.theme != PhotoCategory.USER_CUSTOM) {
			if(!isPhotoListEmpty()) {
				addAllPhotosRow();
			}
		}

		// build GUI table
		boolean firstRow = true;
		// Steps through the tiles three at a time, so each row starts at a multiple of three.
		for (int rowStart = 0; rowStart < photoElems.size(); rowStart += 3) {

			// create row
			Group rowElem = buildPhotoRow(rowStart);

			// first and last row
			float firstRowSpread =  vPadding;
			float lastRowSpread = vPadding;

			if (firstRow) {
				firstRowSpread = 30.0F * scale;
				firstRow = false;
			}
			// A row is the last one when no more than three tiles start at or after it. Example:
			// with 7 tiles, rows start at 0, 3 and 6, and only 6 ≥ 4 holds. With 6 tiles, 3 ≥ 3
			// marks the second row as last.
			boolean isLastInRow = rowStart >= photoElems.size() - 3;
			if (isLastInRow) {
				lastRowSpread = 30.0F * scale;
			}

			this.grid.row();
			this.grid.add(rowElem).padTop(firstRowSpread).padBottom(lastRowSpread).expandX().fillX();
		}
		// Packs twice, with an invalidate in between, so that the sizes of the new rows are taken
		// into account before the scroll pane reads the grid's height.
		grid.pack(); // determine size
		grid.invalidate(); // reflow
		grid.pack(); // actually resize table

		this.scrollPane.scrollTo(0.0F, this.grid.getHeight() - 1.0F, 1.0F, 1.0F);

		game.lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Empties the static pool shared by every instance of this screen.
	 */
	public static void clearPhotoPool() {
		photoPool.clear();
	}

	/////////////////////////////////// Comparison  ///////////////////////////////////////////////////

	private static int comparePhotos(PuzzleTile o1, PuzzleTile o2) {

		// compare by completion status
		if (o1.badgeState != o2.badgeState) {
			// A higher badgeState sorts first. A tie in state 4 is broken by a higher
			// progressPercent, and any other tie by a lower index.
			return (o2.badgeState - o1.badgeState);
		}

		// compare by progress
		if (o1.badgeState == 4) {
			return (o2.progressPercent - o1.progressPercent);
		}

		// compare by photo id
		return o1.index - o2.index;
	}

	private static int comparePhotoInfo(PuzzleConfig o1, PuzzleConfig o2) {
		// Sorts in descending order: photoId 30 comes before 12.
		return o2.photoId - o1.photoId;
	}

	////////////////////////////////// Dialogs ///////////////////////////////////////////////////

	public void onAcceptRate() {
		// Marks rating as done, so canShowRatePrompt returns false from then on for non-premium
		// users.
		this.game.settingsStore.setAppRateFinished(true);
		this.game.platform.openStoreToRate();
	}

	public void onRejectRate() {
		// Records the time and the count of reminders, which canShowRatePrompt uses to work out
		// its 50- or 100-hour wait.
		game.settingsStore.recordRemindMeLater();
		game.settingsStore.incrementRemindMeLaterCount();
	}

	///////////////////////////////// Events  ///////////////////////////////////////////////////

	// changes the photo in a photo element
	private void refreshPhotoImages() {
		// Runs as the pack-load callback, which may fire after the user has left. Any other
		// current screen makes it return without touching the tiles.
		if (game.currentScreen != ScreenId.SELECT_PHOTOS) {
			return;
		}

		// replace photos with latest version of photos
		for (int i = 0; i < photoElems.size(); ++i) {
			PuzzleTile photoElement = photoElems.get(i);
			TextureAtlas.AtlasRegion mysurface = null;
			// Index −999 marks the add-custom-photo tile. A tile without a region gets the
			// broken-photo image.
			if (photoElement.index == -999) {
				mysurface = game.board.customPhoto;
			} else {
				mysurface = game.board.getSmallPhotoRegion(photoElement.index, photoElement.source);
			}

			if (mysurface == null) {
				photoElement.setPhoto(this.game.board.photoBroken);
			} else {
				photoElement.setPhoto(mysurface);
			}
		}
	}

	private void markTrophyDone() {
		populateStage = PopulateStage.FINISHED;
	}

	////////////////////////////////// Downloads ///////////////////////////////////////////////////

	private void setState(DownloadState state) {
		// The single place where downloadState changes. It is reached directly and through
		// setDownloadState.
		downloadState = state;
	}

	private void showNextDialog() {
		// rate prompt has priority, normal popup dialogs are disabled
		if(showRatePrompt()) {
			return;
		}

		if(showFreeSpaceDialog()) {
			return;
		}

		game.ads.requestAd();
	}

	private void startDownload(int stage) {
		// Custom themes need no downloads, so the chain ends at once.
		if(game.theme == PhotoCategory.USER_CUSTOM) {
			setState(DownloadState.FINISHED);
			return;
		}

		// already downloaded earlier
		if (isThemeReady(game, game.theme, stage)) {

			// move to next state
			if (stage == 0) {
				setState(DownloadState.PENDING_DOWNLOAD_FILE_1_PNG);
			}
			if (stage == 1) {
				setState(DownloadState.PENDING_DOWNLOAD_FILE_2_PNG);
			}
			if (stage == 2) {
				setState(DownloadState.FINISHED);
			}
			// A file that is already valid moves the chain on and sets the timer to zero, so the
			// next file is checked on the next frame rather than a second later.
			downloadTimer = 0;
			return;
		}

		// let PhotoSelectScreen update every second until download has finished (or failed)
		// (download can fail in which case we may want to retry)
		downloadAttempts += 1;
		if (stage == 0) {
			setState(DownloadState.EXECUTING_DOWNLOAD_FILE_0_ATLAS);
		}
		if (stage == 1) {
			setState(DownloadState.EXECUTING_DOWNLOAD_FILE_1_PNG);
		}
		if (stage == 2) {
			setState(DownloadState.EXECUTING_DOWNLOAD_FILE_2_PNG);
		}

		game.server.downloadThemeAtlas(game.theme, stage, new DownloadListener() {
			@Override
			public void onSuccess(String path, byte[] data) {

				// Only after the last PNG does the screen reload itself, so that buildScreen finds
				// all three files ready. Any earlier success sends the chain back to file 0, and
				// valid files are then skipped one frame at a time.
				if (getDownloadState(PhotoSelectScreen.this) == DownloadState.EXECUTING_DOWNLOAD_FILE_2_PNG) {
					if (game.currentScreen == ScreenId.SELECT_PHOTOS) {
						game.setScreen(ScreenId.SELECT_PHOTOS);
					}
				} else {
					setDownloadState(PhotoSelectScreen.this, DownloadState.PENDING_DOWNLOAD_FILE_0_ATLAS);
					setDownloadTimer(PhotoSelectScreen.this, 0);
				}

			}

			@Override
			public void onNoInternet() {
				// A failure moves back to file 0 without resetting the timer. The retry therefore
				// waits for the rest of the current one-second delay and counts as a new attempt.
				setDownloadState(PhotoSelectScreen.this, DownloadState.PENDING_DOWNLOAD_FILE_0_ATLAS);
			}

			@Override
			public void onError(Throwable failureCause) {
				setDownloadState(PhotoSelectScreen.this, DownloadState.PENDING_DOWNLOAD_FILE_0_ATLAS);
			}
		});
	}

	private boolean showFreeSpaceDialog() {
		// Once the user has changed the puzzle size, this suggestion is never shown again.
		if(game.settingsStore.hasChangedPuzzleSize()) {
			return false;
		}

		int targetMatchCount = game.settingsStore.getMatchesBeforeSuggestingMorePieces();
		if(game.settingsStore.getMatchesFinished() < targetMatchCount) {
			return false;
		}

		// Raises the threshold by 8 each time the dialog is shown. Example: a target of 10 with 10
		// matches finished shows it and sets the next target to 18.
		game.settingsStore.setMatchesBeforeSuggestingMorePieces(targetMatchCount + 8);
		closeDialog();

		this.dialog = new HelpDialog(game, game.strings.getSuggestMorePiecesTitle(), game.strings.getSuggestMorePiecesBody()).addButton(game.strings.getMorePiecesSuggestOk(), new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_CLDLGSUGPIC);
				game.ui.playButtonPress();
				closeDialog();
			}
		}).show(stage);
		return true;
	}

	////////////////////////////////// Animations ///////////////////////////////////////////////////

	private void animateTrophy() {
		// Converts the center of the badge to stage coordinates. The trophy then moves onto the
		// badge's rectangle and shrinks to it over 1.5 s. After a short pause, the screen is
		// marked FINISHED.
		if (this.trophyImage == null || this.trophyPhoto == null) {
			return;
		}

		Vector2 screenCoord = new Vector2(trophyPhoto.countBadge.getWidth() / 2, trophyPhoto.countBadge.getHeight() / 2);
		trophyPhoto.countBadge.localToStageCoordinates(screenCoord);
		trophyPhoto.countBadge.setVisible(false);
		float w = trophyPhoto.countBadge.getWidth();
		float h = trophyPhoto.countBadge.getHeight();
		float toastX = screenCoord.x - w / 2;
		float toastY = screenCoord.y - h / 2;

		float animationTime = 1.5F;
		PhotoSelectScreen bigRef = this;
		this.trophyImage.addAction(Actions.sequence(
				Actions.parallel(
						Actions.moveTo(toastX, toastY, animationTime),
						Actions.sizeTo(w, h, animationTime)
				),
				Actions.delay(0.15F),
				Actions.run(()->{bigRef.markTrophyDone();})
		));
	}

	private void showTrophy() {
		if (trophyImage == null) {
			return;
		}
		// Resets the scale and places the trophy at 55% of the screen width, vertically centered,
		// before showing it.
		trophyImage.setScale(1.0F);
		trophyImage.setPosition(screenWidth() * 0.55F - trophyImage.getWidth() / 2.0F, screenHeight() / 2.0F - trophyImage.getHeight() / 2.0F);
		trophyImage.setVisible(true);
	}

	private void scrollToTrophy() {
		// Starts the settle windows of isScrollSettled.
		this.trophyStartTime = System.currentTimeMillis();

		// search for trophy
		trophyPhoto = null;
		for (PuzzleTile element : photoElems) {
			if (element.index == game.selectionState) {
				trophyPhoto = element;
				break;
			}
		}

		// search for parent photo and scroll to it
		if (trophyPhoto == null) {
			Gdx.app.log(getClass().getSimpleName(), "continueAnimatingTrophyToToast: Photo not found! " + game.selectionState);
			populateStage = PopulateStage.FINISHED;
			return;
		}
		Group photoRow = (Group) trophyPhoto.getParent();
		// Centers the shelf row in the pane. updateVisualScroll jumps the shown position to the
		// target instead of animating it.
		scrollPane.scrollTo(photoRow.getX(), photoRow.getY(), photoRow.getWidth(), photoRow.getHeight(), false, true);
		scrollPane.updateVisualScroll();
	}

	private void updateHintTimer(float delta) {
		// Works only after the theme download has finished. It makes at most trophyBlinks
		// requests, spaced 0.876 s apart.
		if (this.trophyBlinks <= 0) {
			return;
		}

		// only once the theme download has finished
		if (downloadState != DownloadState.FINISHED) {
			return;
		}

		if ((blinkTimer -= delta) > 0) {
			return;
		}
		blinkTimer = 0.876F;

		// search for trophy of last photo
		int photoHelp = findTrophyIndex();
		// A result of zero or below (for example, −1 when no tile is locked) skips this tick
		// without using up a request.
		if (photoHelp <= 0) {
			return;
		}

		trophyBlinks--;

		game.server.downloadPhoto(photoHelp, new DownloadListener() {
			@Override
			public void onSuccess(String path, byte[] data) {
				// refresh database records and photo elements
				game.photoManager.refreshDownloads();
				// On success, the database is reloaded and every pooled tile's lock is recomputed.
				// Failures are ignored, and the next tick tries again.
				refreshPhotoStates(PhotoSelectScreen.this);
			}

			@Override
			public void onNoInternet() {
			}

			@Override
			public void onError(Throwable failureCause) {
			}
		});
	}

	/////////////////////////////// Icon press events /////////////////////////////////////////////

	public void onPhotoClicked(int photoId) {
		// Taps are ignored while the platform is busy, before the screen is built, and within 500
		// ms of the last action time, which show and rebuildRows refresh.
		game.recordAction(AnalyticsEvent.UI_SPCLKPH);
		if(game.platform.isBusy()) {
			return;
		}

		if (!ready) {
			return;
		}

		// screen not responsive
		if((game.lastActionTime + 500) > System.currentTimeMillis()) {
			return;
		}

		// custom photo: open custom options
		if (photoId == -999) {
			// Without free space a toast is shown and the custom photo screen does not open.
			if(!game.storage.hasEnoughSpace()) {
				// custom photos require free local storage
				Gdx.app.log(this.getClass().getSimpleName(), "handleClickedPhoto: add custom photo - no disk space");
				showToast(game.strings.getLowDiskSpaceToast());
				return;
			}

			game.storage.showCustomPhotoPicker();
			game.setScreen(ScreenId.CREATE_CUSTOM_PHOTO);
			return;
		}

		// start game using select photo
		game.photoCount = photoId;
		game.setScreen(ScreenId.NEW_START_MATCH);
	}

	public void onDeletePhoto(final int photoId) {
		// Asks for confirmation first. Only the yes button deletes the photo and rebuilds the rows
		// with freshly bound tiles.
		game.recordAction(AnalyticsEvent.UI_SPCLKDELPHT);
		if(game.platform.isBusy()) {
			return;
		}

		if (!ready) {
			return;
		}
		game.ui.playButtonPress();
		closeDialog();
		this.dialog = new HelpDialog(game, game.strings.getConfirmDeletePuzzleTitle(), game.strings.getConfirmDeletePuzzleBody()).addYesNoButtons(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_YESDELPHOTO);
				game.ui.playButtonPress();
				closeDialog();
				game.matchController.deletePhoto(photoId);
				rebuildRowsFrom(PhotoSelectScreen.this, false);
			}
		}, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.recordAction(AnalyticsEvent.UI_NODELPHOTO);
				game.ui.playButtonPress();
				closeDialog();
			}
		}).show(stage);
	}

	public boolean changePage(boolean next, boolean jump) {
		// prevent accidental double-press of button
		if(lastPageTime + 200 > System.currentTimeMillis()) {
			return false;
		}
		lastPageTime = System.currentTimeMillis();

		int step = next ? 1 : -1;
		if(jump) {
			// A jump moves ten pages instead of one.
			step *= 10;
		}

		int temp = this.pageIndex;

		// move to the new page
		this.pageIndex = pageIndex + step;

		// cannot go before first page
		if(this.pageIndex < 0) {
			this.pageIndex = 0;
		}
		// cannot go after last page
		int totalPages = (this.game.photoManager.getPhotoCount(PhotoCategory.USER_CUSTOM) - 1) / 50;
		if(this.pageIndex > totalPages) {
			this.pageIndex = totalPages;
		}

		// Rebuilds and plays a sound only when the page really changed. A clamped move that stays
		// on the same page returns false.
		if(temp != pageIndex) {
			this.game.ui.playButtonPress();
			rebuildRows(false);
			if(this.photoControlBar != null)
				this.photoControlBar.updateButtons();
			return true;
		}
		else
			return false;
	}

	@Override
	public void dispose() {
		// Disposes the stage, clears the current tile list, and frees the shared pool. Tiles with
		// invalid textures are also dropped from the pool.
		stage.dispose();
		photoElems.clear();
		removeUnusedPhotos();
	}

	protected void downloadAll() {
		game.recordAction(AnalyticsEvent.UI_CLKDLOADALL);

		// Does nothing until the screen is built. Otherwise the match controller runs the
		// download-all for this screen.
		if (!this.ready) {
			return;
		}

		game.matchController.startDownload(this);
	}


	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
	}

	@Override
	public boolean onBackPressed() {
		game.recordAction(AnalyticsEvent.UI_SPONBACK);
		// A visible dialog is closed instead of leaving the screen. Closing a ConfirmDialog, which
		// is the rate prompt, counts as "remind me later".
		if(dialog != null && dialog.isVisible()) {
			if(dialog instanceof ConfirmDialog) {
				onRejectRate();
			}
			dialog.hide();
			dialog.setVisible(false);
			dialog.remove();
			dialog = null;
			return true;
		}

		// Back is always reported as handled. Within 5 seconds of the last back request it does
		// nothing.
		if(lastBackTime + 5000 >= System.currentTimeMillis()) {
			return true;
		}
		lastBackTime = System.currentTimeMillis();
		game.setScreen(ScreenId.SELECT_THEME);
		return true;
	}

	@Override
	public void resize(int width, int height) {
		// Passing true centers the camera on the new viewport.
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void onSettingsChanged() {
		// Runs after the size or rotation setting changes. It reloads the badge data of every tile
		// for the new pictureSize and rotation, then lays out the same tiles again in their new
		// sort order.
		if(game.currentScreen != ScreenId.SELECT_PHOTOS) {
			return;
		}
		game.recordAction(AnalyticsEvent.UI_SPROTCHANGED);
		// Stores the current time in the slider's shared last-touch field.
		OptionSlider.lastTouchTime = System.currentTimeMillis();

		// refresh label or we show wrong rotated toasts
		if(toolbar != null)
			toolbar.updateLabel(false);

		// update toast data: retrieve toast data for all photos visible
		List<Integer> photoIds = new ArrayList<>(photoElems.size() + 10);
		for (PuzzleTile photoElement : photoElems) {
			// Null tiles and tiles without a record are reported as errors and skipped, so one bad
			// entry does not stop the others from updating.
			if (photoElement == null) {
				game.recordError("PHOTO_NULL_SELPH_SIZE_CHANGED", true);
				continue;
			}
			photoIds.add(photoElement.index);
		}

		// retrieve the toast data
		List<ToastData> results = game.photoManager.getPhotoInfos(photoIds, game.pictureSize, game.rotated);

		// update with new rotation
		for (PuzzleTile photoElement : photoElems) {
			ToastData correspondingSource = findPhotoRecord(results, photoElement.index);
			if (correspondingSource == null) {
				game.recordError("TOAST_NULL_SELPH_SIZE_CHANGED", true);
				continue;
			}
			photoElement.updateBadges(correspondingSource);
		}

		rebuildRows(true);
	}

	@Override
	public void onLeave() {
		// disable debugging
		stage.setDebugAll(false);

		game.lastActionTime = System.currentTimeMillis();
	}

	/**
	 * The trophy, download and hint updates run before stage.act, so state changed in this frame
	 * is seen by the actions and drawing of the same frame.
	 */
	@Override
	public void render(float deltaTime) {
		// skip while the screen is being built
		if (!ready) {
			return;
		}

		updateScrollbar();
		if(toolbar != null) {
			toolbar.animateValue();
			toolbar.animateToggle();
		}

		updateStage();
		updateDownloads(deltaTime);
		updateHintTimer(deltaTime);

		// clear viewport
		stage.act(deltaTime);
		Gdx.gl.glClearColor(0.33F, 0.11F, 0.04F, 1.0F);
		// 16384 is OpenGL's GL_COLOR_BUFFER_BIT, so only the colour buffer is cleared.
		Gdx.gl.glClear(16384);
		stage.draw();
	}

	/**
	 * Static helpers that take the screen as a parameter. They let code holding a reference, such
	 * as the download listeners above, read and write the private download and scroll state.
	 */
	static DownloadState getDownloadState(PhotoSelectScreen ref) {
		return ref.downloadState;
	}

	static void setDownloadState(PhotoSelectScreen ref, DownloadState newState) {
		ref.setState(newState);
	}

	static Group getScrollOverlay(PhotoSelectScreen ref) {
		return ref.scrollOverlay;
	}

	static void setDownloadTimer(PhotoSelectScreen ref, float value) {
		ref.downloadTimer = value;
	}

	static boolean shouldShowRatePrompt(PhotoSelectScreen ref) { return ref.showRatePrompt(); }
	/**
	 * Forwards the flag to rebuildRows as its saveState argument. The delete dialog passes false,
	 * which makes rebuildRows bind the tiles again.
	 */
	static void rebuildRowsFrom(PhotoSelectScreen ref, boolean resetItems) {
		ref.rebuildRows(resetItems);
	}

	/**
	 * Recomputes the lock state of every pooled tile. It is used after a hint photo download
	 * succeeds.
	 */
	static void refreshPhotoStates(PhotoSelectScreen ref) {
		ref.updateAllPhotos();
	}

}
