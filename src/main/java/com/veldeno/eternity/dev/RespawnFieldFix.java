/*
 * Class transformer that rewrites field instruction names inside EntityPlayerMP as its bytes load.
 * Every other class, and null input, passes through untouched. It reads the class into a tree,
 * renames matching field references in every method, and serializes it again only if at least one
 * reference changed.
 */
package com.veldeno.eternity.dev;

import net.minecraft.launchwrapper.IClassTransformer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Repoints mis-mapped spawn field references in EntityPlayerMP (managedPosX, managedPosZ) at the
 * spawnPos and spawnForced fields.
 */
public class RespawnFieldFix implements IClassTransformer {
    private static final Logger LOG = LogManager.getLogger("EternityDevFixes");
    private static final String TARGET = "net.minecraft.entity.player.EntityPlayerMP";
    private static final String BLOCK_POS = "Lnet/minecraft/util/math/BlockPos;";

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        if (basicClass == null || !TARGET.equals(transformedName)) {
            return basicClass;
        }
        ClassNode node = new ClassNode();
        // Flags 0 keep the existing frames; renaming a field reference leaves stack types
        // unchanged, so those frames stay valid.
        new ClassReader(basicClass).accept(node, 0);
        int fixed = 0;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof FieldInsnNode)) {
                    continue;
                }
                FieldInsnNode field = (FieldInsnNode) insn;
                // Matches on field name and descriptor, whatever the owner; the descriptor check
                // leaves other references with the same name but a different type alone.
                if ("managedPosX".equals(field.name) && BLOCK_POS.equals(field.desc)) {
                    field.name = "spawnPos";
                    fixed++;
                } else if ("managedPosZ".equals(field.name) && "Z".equals(field.desc)) {
                    field.name = "spawnForced";
                    fixed++;
                }
            }
        }
        // When nothing matched, the original bytes are returned and no rewrite happens.
        if (fixed == 0) {
            return basicClass;
        }
        LOG.info("Repaired {} mis-mapped spawn field references in EntityPlayerMP", fixed);
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
