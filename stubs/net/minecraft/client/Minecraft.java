// Stand-in for Minecraft 1.20.1's client (Minecraft): holds the player, level, options, window, keyboard, mouse, screen and the
// client's managers; setScreen opens and closes screens; stop ends the game's run.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements Executor {
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    /** player (set through setPlayer, which keeps the Mojang-named field the same) */
    public LocalPlayer f_91074_;
    /** player, by its Mojang name: always the same player as f_91074_ */
    public LocalPlayer player;
    /** level */
    public ClientLevel f_91073_;
    /** font */
    public final Font f_91062_ = new Font();
    /** font, by its Mojang name: the same font */
    public final Font font = f_91062_;
    /** options */
    public final Options f_91066_ = new Options();
    /** screen */
    public Screen f_91080_;
    /** gui */
    public final Gui f_91065_ = new ForgeGui(this);
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    /** hitResult */
    public HitResult f_91077_;
    /** crosshairPickEntity */
    public Entity f_91076_;
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler(this);

    /** timer */
    private final Timer f_90991_ = new Timer(20.0F);
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = ResourceProvider.CLASS_PATH::m_215595_;
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    /** Offline: a profile is given back as it is. */
    private final MinecraftSessionService sessionService = (profile, requireSecure) -> profile;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    /**
     * Nothing here sets pause, so isPaused always gives false; Minecraft sets it while a pausing
     * screen is open in single player.
     */
    private boolean pause;
    private boolean running = true;

    public Minecraft() {
        instance = this;
        f_91068_.m_90887_(window.m_85439_());
        f_91067_.setup(window.m_85439_());
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Runs the task on the client thread: the stand-in has one thread, so it runs now. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    /** setScreen: Forge may cancel or swap the new screen; the open one is removed and the new one initialised at the window's GUI
     * size, the key mappings released (releaseAll) first. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        // Closing leaves no screen open; Minecraft here opens the title screen when there is no
        // level and the death screen when the player is dead, and grabs the mouse.
        if (screen == null) return;
        // Unlike Minecraft, the mouse is not released when a screen opens; only the key mappings
        // are.
        KeyMapping.m_90847_();
        screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    public SoundManager getSoundManager() {
        return m_91106_();
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** setCameraEntity */
    public void m_91118_(Entity entity) {
        cameraEntity = entity;
    }

    /** isPaused */
    public boolean m_91104_() {
        return pause;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Host: the connection to the server. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getFrameTime: the partial tick */
    public float m_91296_() {
        // Nothing in this class advances the timer; Minecraft advances it every frame, so the
        // partial tick changes there.
        return f_90991_.f_92518_;
    }

    /** getItemRenderer */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getEntityModels */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** getMobEffectTextures */
    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }

    /** getTextureAtlas */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        // An unknown atlas is made empty on its first request; Minecraft serves only the atlases
        // its model manager loaded.
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::m_118316_;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getMinecraftSessionService */
    public MinecraftSessionService m_91108_() {
        return sessionService;
    }

    /** getSingleplayerServer */
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** hasSingleplayerServer */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** Host: the client's player (both names of the field). */
    public void setPlayer(LocalPlayer localPlayer) {
        this.f_91074_ = localPlayer;
        this.player = localPlayer;
    }

    /** Host: the integrated server. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** renderNames: whether name tags are drawn (not while the GUI is hidden) */
    public static boolean m_91404_() {
        return instance != null && !instance.f_91066_.f_92062_;
    }

    /** stop: the game's run ends (the host then stops the server and the process) */
    public void m_91395_() {
        running = false;
    }

    /** Host: whether the game still runs (until stop). */
    public boolean running() {
        return running;
    }
}
