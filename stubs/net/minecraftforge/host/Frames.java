// Stand-in for Forge 1.20.1 (the host example): the client's renderers, made from what the mod registers as the game window's
// resources come up, and the client's frames: after each client tick one frame is drawn as Minecraft's runTick draws it (the
// level, the HUD, the open screen) and shown in the game's window.
package net.minecraftforge.host;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.lwjgl.glfw.GLFW;

final class Frames {
    private Frames() {
    }

    /**
     * The registered model layers join the client's model set; each registered entity and block-entity renderer is made
     * (players' by skin model: wide and slim), the mods add their layers to them, and the dispatchers hand render calls to them.
     * No block models are baked, so a block drawn through its model draws nothing.
     */
    static void makeRenderers(Minecraft client, IEventBus modBus, EntityRenderersEvent.RegisterLayerDefinitions layers,
            EntityRenderersEvent.RegisterRenderers registered) {
        EntityModelSet models = client.m_167973_();
        layers.getLayers().forEach((location, definition) -> models.register(location, definition.get()));
        ItemInHandRenderer itemInHand = new ItemInHandRenderer(client.m_91291_());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(client.m_91290_(), client.m_91291_(),
                new BlockRenderDispatcher(state -> (s, random, data) -> List.of()), itemInHand, new ModelManager(), models, client.f_91062_);
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        registered.getEntityRenderers().forEach((type, provider) ->
                HostExample.guarded("the renderer of " + type, () -> renderers.put(type, provider.m_174009_(context))));
        Map<String, EntityRenderer<? extends AbstractClientPlayer>> players = new LinkedHashMap<>();
        players.put("default", new PlayerRenderer(context, false));
        players.put("slim", new PlayerRenderer(context, true));
        client.m_91290_().setRenderers(renderers, players, itemInHand);
        HostExample.post(modBus, new EntityRenderersEvent.AddLayers(renderers, players, models));

        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(client.m_167982_(), models);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockRenderers = new LinkedHashMap<>();
        registered.getBlockEntityRenderers().forEach((type, provider) ->
                HostExample.guarded("the renderer of " + type, () -> blockRenderers.put(type, provider.m_173570_(blockContext))));
        client.m_167982_().setRenderers(blockRenderers);
    }

    /**
     * One frame: the window's new size taken by the main render target, RenderTickEvent START, the level and the held items,
     * the HUD (unless hidden with no screen open), the open screen, RenderTickEvent END; then the window shows it, and
     * closing the window stops the game.
     */
    static void render(Minecraft client) {
        Window window = client.m_91268_();
        RenderTarget target = client.m_91385_();
        if (target.f_83915_ != window.m_85441_() || target.f_83916_ != window.m_85442_())
            target.m_83941_(window.m_85441_(), window.m_85442_(), Minecraft.f_91002_);
        float partialTick = client.m_91296_();
        HostExample.post(MinecraftForge.EVENT_BUS, new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        HostExample.guarded("the level's frame", () -> client.f_91063_.m_109089_(partialTick, Util.m_137569_(), new PoseStack()));
        GuiGraphics graphics = new GuiGraphics(client, client.m_91269_().m_110104_());
        if (!client.f_91066_.f_92062_ || client.f_91080_ != null)
            HostExample.guarded("the HUD", () -> ((ForgeGui) client.f_91065_).m_280421_(graphics, partialTick));
        Screen screen = client.f_91080_;
        if (screen != null) {
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(window.m_85439_(), x, y);
            int mouseX = (int) (x[0] * window.m_85445_() / window.m_85441_());
            int mouseY = (int) (y[0] * window.m_85446_() / window.m_85442_());
            HostExample.guarded("the screen's frame", () -> {
                screen.m_88315_(graphics, mouseX, mouseY, partialTick);
                // Only Post is posted; Forge's screen drawing also posts ScreenEvent.Render.Pre
                // first and skips the screen's render when Pre is cancelled.
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
            });
        }
        // No toasts or loading overlay are drawn, unlike the game's frame, which draws the overlay
        // when one is set and the toasts after the screen.
        HostExample.post(MinecraftForge.EVENT_BUS, new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        window.m_85435_();
        if (GLFW.glfwWindowShouldClose(window.m_85439_())) client.m_91395_();
    }
}
