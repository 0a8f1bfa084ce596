/*
 * Starts the InviteRewards plug-in on a StubServer inside a temporary folder and answers its
 * Discord calls with Mockito mocks whose results come from the plain maps and lists held here.
 * Tests edit members, invites, messages and history, then call an event helper, which invokes the
 * bot's listener method directly and waits through settle. Calls go in a fixed order: the
 * constructor writes the config and wires the mocks, withHooks (if used) comes next, then start,
 * then the actions, and close at the end. Replies sent through interaction hooks are collected in
 * replies, and server output is searched as text.
 */
package com.rennolin.inviterewards;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.Database;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.tree.MessageComponentTree;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Invite;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageHistory;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.SelfMember;
import net.dv8tion.jda.api.entities.SelfUser;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.GuildBanEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.requests.restaction.WebhookMessageCreateAction;
import net.dv8tion.jda.api.utils.concurrent.Task;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.model.data.NodeMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;

import stubserver.StubServer;

/**
 * Test helper, not a test subject: the plug-in on the stand-in server, enabled by onEnable, with
 * Discord stood in for by mocks of JDA's interfaces that the real DiscordBot receives.
 */
final class Harness implements AutoCloseable {

    /**
     * Fixed ids that discord writes into the config and that the guild mocks answer to.
     */
    static final String GUILD = "10";
    static final String CHANNEL = "20";
    static final String ROLE = "30";

    final Path folder;
    final StubServer server;
    /**
     * RETURNS_SELF makes every builder setter return the builder itself, so any chain of calls the
     * plug-in makes before build reaches the stubbed build.
     */
    final JDABuilder builder = mock(JDABuilder.class, RETURNS_SELF);
    final JDA jda = mock(JDA.class, Harness::jdaDefault);
    final Guild guild = mock(Guild.class, Harness::jdaDefault);
    final Role role = mock(Role.class, Harness::jdaDefault);
    final TextChannel channel = mock(TextChannel.class, Harness::jdaDefault);
    /**
     * A plain mock, unlike the others: it only serves as the author of the bot's own messages.
     */
    final SelfUser selfUser = mock(SelfUser.class);
    /**
     * This map is read by getMemberCount, loadMembers, retrieveMemberById and retrieveUserById, so
     * a member exists for the bot only once member has put it here.
     */
    final Map<String, Member> members = new ConcurrentHashMap<>();
    /**
     * Read fresh on every retrieveInvites, so changing an invite here changes what the next fetch
     * sees.
     */
    final Map<String, Invite> invites = new ConcurrentHashMap<>();
    /** Messages of the verify channel by id; history is what a scan of the channel finds. */
    final Map<String, Message> messages = new ConcurrentHashMap<>();
    final List<Message> history = new ArrayList<>();
    /**
     * Synchronized because hook answers append replies from the plug-in's threads while the test
     * thread reads them.
     */
    final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    final LuckPerms luckPerms = mock(LuckPerms.class);
    final NodeMap nodes = mock(NodeMap.class);
    final InheritanceNode node = mock(InheritanceNode.class);
    final Economy economy = mock(Economy.class);
    /**
     * The static mock stays open for the whole harness and is closed in close, so later tests get
     * the real static methods.
     */
    private final MockedStatic<JDABuilder> builders = mockStatic(JDABuilder.class);
    InviteRewards plugin;
    private Database database;

    /** config: turns the shipped config.yml into the test's; null leaves the folder empty. */
    Harness(Path dir, UnaryOperator<String> config) throws Exception {
        folder = dir.resolve("plugins");
        // With a null config nothing is written, and the plug-in has to create its own default
        // config.yml, as job01 checks.
        if (config != null) {
            Files.createDirectories(folder.resolve("InviteRewards"));
            // The shipped config is read from the test classpath as UTF-8 and passed through the
            // test's transform before being written.
            try (var in = Harness.class.getResourceAsStream("/config.yml")) {
                Files.writeString(folder.resolve("InviteRewards/config.yml"),
                        config.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        server = new StubServer(folder.toFile());
        // Any token and any intents return the mocked builder, so no connection to Discord is ever
        // made.
        builders.when(() -> JDABuilder.createLight(anyString(), anyCollection())).thenReturn(builder);
        when(builder.build()).thenReturn(jda);
        when(jda.getGuildById(GUILD)).thenReturn(guild);
        when(jda.getSelfUser()).thenReturn(selfUser);
        // Users are resolved through members, so the id must first have been registered with
        // member.
        when(jda.retrieveUserById(anyString())).thenAnswer(
                i -> action(CacheRestAction.class, members.get(i.<String>getArgument(0)).getUser()));
        when(guild.getId()).thenReturn(GUILD);
        // The bot may do anything: every permission check of its own member answers true.
        SelfMember self = mock(SelfMember.class, i -> i.getMethod().getReturnType() == boolean.class ? true : jdaDefault(i));
        when(guild.getSelfMember()).thenReturn(self);
        when(guild.getRoleById(ROLE)).thenReturn(role);
        when(guild.getTextChannelById(CHANNEL)).thenReturn(channel);
        // The member count follows the map's size, which is what bootstrap compares with the
        // recovery size limit.
        when(guild.getMemberCount()).thenAnswer(i -> members.size());
        // Each call hands out a copy of the invites, so the tracker's saved snapshot is not
        // changed by later invite calls.
        when(guild.retrieveInvites()).thenAnswer(i -> action(RestAction.class, List.copyOf(invites.values())));
        when(guild.retrieveMemberById(anyString())).thenAnswer(
                i -> action(CacheRestAction.class, members.get(i.<String>getArgument(0))));
        Task<List<Member>> loaded = mock(Task.class);
        when(loaded.get()).thenAnswer(i -> List.copyOf(members.values()));
        when(guild.loadMembers()).thenReturn(loaded);
        when(channel.retrieveMessageById(anyString())).thenAnswer(
                i -> action(RestAction.class, messages.get(i.<String>getArgument(0))));
        MessageHistory scan = mock(MessageHistory.class);
        when(channel.getHistory()).thenReturn(scan);
        when(scan.retrievePast(anyInt())).thenAnswer(i -> action(RestAction.class, List.copyOf(history)));
        // Every sent message gets id 900 and the sent component tree. It is not put into messages,
        // so fetching 900 by id gives null until a test puts a message there, as job15 does.
        when(channel.sendMessage(any(MessageCreateData.class))).thenAnswer(i -> action(MessageCreateAction.class,
                message("900", i.<MessageCreateData>getArgument(0).getComponentTree())));
    }

    /** Registers LuckPerms and an economy, as those plug-ins would; call before start. */
    Harness withHooks() {
        server.addPlugin("LuckPerms");
        server.addPlugin("Vault");
        server.register(LuckPerms.class, luckPerms);
        server.register(Economy.class, economy);
        UserManager users = mock(UserManager.class);
        net.luckperms.api.model.user.User user = mock(net.luckperms.api.model.user.User.class);
        when(luckPerms.getUserManager()).thenReturn(users);
        // The consumer is run at once on one shared user whose data() is nodes, so group changes
        // show up as add or remove calls on nodes.
        when(users.modifyUser(any(), any())).thenAnswer(i -> {
            i.<Consumer<net.luckperms.api.model.user.User>>getArgument(1).accept(user);
            return CompletableFuture.completedFuture(null);
        });
        when(user.data()).thenReturn(nodes);
        NodeBuilderRegistry registry = mock(NodeBuilderRegistry.class);
        InheritanceNode.Builder nodeBuilder = mock(InheritanceNode.Builder.class);
        when(luckPerms.getNodeBuilderRegistry()).thenReturn(registry);
        when(registry.forInheritance()).thenReturn(nodeBuilder);
        // Only the group name inviter is stubbed, which is the group that discord moves to tier 1.
        when(nodeBuilder.group("inviter")).thenReturn(nodeBuilder);
        when(nodeBuilder.build()).thenReturn(node);
        // Both calls answer success by default; job05 replaces the withdraw answer with a failure.
        when(economy.depositPlayer(any(), anyDouble())).thenReturn(new EconomyResponse(true, null));
        when(economy.withdrawPlayer(any(), anyDouble())).thenReturn(new EconomyResponse(true, null));
        return this;
    }

    /** Enables the plug-in; with a bot, fires Discord's ready event. */
    Harness start() throws Exception {
        plugin = (InviteRewards) server.load(Harness.class.getClassLoader());
        // bot() is null when Discord is not configured or the login failed, and in that case no
        // ready event is sent.
        if (plugin.bot() != null) {
            plugin.bot().onReady(mock(ReadyEvent.class));
            settle();
        }
        return this;
    }

    /** The shipped config.yml with Discord set up, and tier 5's group and money moved to tier 1. */
    static String discord(String yaml) {
        return yaml.replace("token: \"\"", "token: \"test\"")
                .replace("guild-id: \"\"", "guild-id: " + GUILD)
                .replace("verify-channel-id: \"\"", "verify-channel-id: " + CHANNEL)
                .replace("verified-role-id: \"\"", "verified-role-id: " + ROLE)
                .replace("  5:\n    luckperms-group: inviter\n    money: 500\n", "")
                .replace("  1:\n", "  1:\n    luckperms-group: inviter\n    money: 500\n");
    }

    /** Lets the worker and the main thread run until what the last step started is done. */
    void settle() throws InterruptedException {
        // Each round queues a latch on the worker. Since the worker runs one task at a time, the
        // latch fires only after the work queued before it. The tick then runs main-thread tasks,
        // which may queue more worker tasks, so six rounds cover chains of hand-offs up to that
        // depth.
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            plugin.async(done::countDown);
            // Fails the test instead of hanging when the worker is stuck for 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            server.tick();
        }
    }

    /**
     * Matches substrings against all output so far, including earlier steps; count is the tool for
     * "only once" checks.
     */
    boolean printed(String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    long count(String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }

    void console(String commandLine) throws InterruptedException {
        server.dispatchCommand(server.getConsoleSender(), commandLine);
        settle();
    }

    void command(Player player, String commandLine) throws InterruptedException {
        server.dispatchCommand(player, commandLine);
        settle();
    }

    /** A second connection to data.db, for what no command shows. */
    Dao dao() throws Exception {
        // One Database is opened on first use and kept for every Dao handed out, and close shuts
        // it.
        if (database == null) {
            database = new Database(folder.resolve("InviteRewards/data.db").toFile());
        }
        return new Dao(database);
    }

    // ------------------------------------------------------------ Discord

    Member member(String id, int accountAgeDays) {
        User user = mock(User.class, Harness::jdaDefault);
        when(user.getId()).thenReturn(id);
        when(user.getName()).thenReturn("user" + id);
        Member member = mock(Member.class, Harness::jdaDefault);
        when(member.getId()).thenReturn(id);
        when(member.getUser()).thenReturn(user);
        when(member.getTimeCreated()).thenReturn(OffsetDateTime.now().minusDays(accountAgeDays));
        when(member.getTimeJoined()).thenReturn(OffsetDateTime.now());
        members.put(id, member);
        return member;
    }

    /** Sets an invite of the guild as it now stands. */
    void invite(String code, Member inviter, int uses, int maxUses) {
        // Replaces any invite with the same code. A null inviter makes an invite that fetch leaves
        // out, like a vanity URL.
        Invite invite = mock(Invite.class);
        when(invite.getCode()).thenReturn(code);
        // The inviter is answered lazily, so the user is read only when the tracker asks for it.
        when(invite.getInviter()).thenAnswer(i -> inviter == null ? null : inviter.getUser());
        when(invite.getUses()).thenReturn(uses);
        when(invite.getMaxUses()).thenReturn(maxUses);
        invites.put(code, invite);
    }

    /** A message of the bot's own with one button. */
    Message message(String id, String buttonId) {
        return message(id, MessageComponentTree.of(ActionRow.of(Button.success(buttonId, "Verify"))));
    }

    private Message message(String id, MessageComponentTree tree) {
        Message message = mock(Message.class, Harness::jdaDefault);
        when(message.getId()).thenReturn(id);
        when(message.getComponentTree()).thenReturn(tree);
        // The author is the bot's own user, which is what the plug-in checks before reusing a
        // message.
        when(message.getAuthor()).thenReturn(selfUser);
        when(message.getJDA()).thenReturn(jda);
        return message;
    }

    void join(Member member) throws InterruptedException {
        // The event is delivered straight to the bot's listener on the test thread, and settle
        // then waits for the work it queued.
        GuildMemberJoinEvent event = mock(GuildMemberJoinEvent.class);
        when(event.getGuild()).thenReturn(guild);
        User user = member.getUser();
        when(event.getUser()).thenReturn(user);
        when(event.getMember()).thenReturn(member);
        plugin.bot().onGuildMemberJoin(event);
        settle();
    }

    /** Clicks the verify button; returns the ephemeral reply. */
    String verify(Member member) throws InterruptedException {
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, Harness::jdaDefault);
        // The button id only needs the verify prefix here; the parts after it are fixed test
        // values.
        when(event.getComponentId()).thenReturn("inviterewards:verify:a:b");
        when(event.getMember()).thenReturn(member);
        when(event.getGuild()).thenReturn(guild);
        InteractionHook hook = hook();
        when(event.getHook()).thenReturn(hook);
        plugin.bot().onButtonInteraction(event);
        settle();
        // Returns the newest reply; if the click sent none, this returns an older reply or throws
        // when the list is empty.
        return replies.get(replies.size() - 1);
    }

    /** Runs /link on Discord; returns the code it gives, or the reply when it gives none. */
    String slash(Member member) throws InterruptedException {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, Harness::jdaDefault);
        when(event.getName()).thenReturn("link");
        User user = member.getUser();
        when(event.getUser()).thenReturn(user);
        InteractionHook hook = hook();
        when(event.getHook()).thenReturn(hook);
        plugin.bot().onSlashCommandInteraction(event);
        settle();
        String reply = replies.get(replies.size() - 1);
        // Example: the reply "Run /link K3F9QA in game within 10 minutes." gives K3F9QA. A reply
        // without a code, such as "already linked", is returned whole.
        Matcher code = Pattern.compile("/link (\\w+)").matcher(reply);
        return code.find() ? code.group(1) : reply;
    }

    void leave(Member member) throws InterruptedException {
        GuildMemberRemoveEvent event = mock(GuildMemberRemoveEvent.class);
        when(event.getGuild()).thenReturn(guild);
        User user = member.getUser();
        when(event.getUser()).thenReturn(user);
        plugin.bot().onGuildMemberRemove(event);
        settle();
    }

    void ban(Member member) throws InterruptedException {
        GuildBanEvent event = mock(GuildBanEvent.class);
        when(event.getGuild()).thenReturn(guild);
        User user = member.getUser();
        when(event.getUser()).thenReturn(user);
        plugin.bot().onGuildBan(event);
        settle();
    }

    /** Links the member's Discord account to Steve, who joins if he is not online, and stays. */
    void link(Member member) throws InterruptedException {
        String code = slash(member);
        Player steve = server.getPlayerExact("Steve");
        // Reuses an online Steve so that repeated links and later commands act on the same player.
        command(steve != null ? steve : server.join("Steve"), "link " + code);
    }

    /** The member joins through the inviter's invite, whose uses rise by one. */
    Member invited(Member member, Member inviter) throws InterruptedException {
        // Each inviter has one invite, coded inv plus the inviter's id. A new invite starts at 1
        // use, which the tracker reads as a rise from 0; an existing one goes up by 1. maxUses
        // stays 0, so the invite never counts as used up.
        String code = "inv" + inviter.getId();
        Invite invite = invites.get(code);
        invite(code, inviter, invite == null ? 1 : invite.getUses() + 1, 0);
        join(member);
        return member;
    }

    private InteractionHook hook() {
        InteractionHook hook = mock(InteractionHook.class, Harness::jdaDefault);
        // Only sendMessage(String) is recorded, and it answers with an action that completes with
        // null.
        when(hook.sendMessage(anyString())).thenAnswer(i -> {
            replies.add(i.getArgument(0));
            return action(WebhookMessageCreateAction.class, null);
        });
        return hook;
    }

    /** A RestAction of any kind: complete() gives the value, queue hands it to its callback. */
    @SuppressWarnings("unchecked")
    static <T> T action(Class<T> type, Object value) {
        // complete gives the value, and queue passes it to a success callback when one is given;
        // queue with no callback does nothing. Any other method returning a type the mock itself
        // satisfies, such as a fluent setter, returns the mock, so call chains still reach
        // complete or queue.
        return mock(type, i -> switch (i.getMethod().getName()) {
            case "complete" -> value;
            case "queue" -> {
                if (i.getArguments().length > 0 && i.getArgument(0) != null) {
                    i.<Consumer<Object>>getArgument(0).accept(value);
                }
                yield null;
            }
            default -> i.getMethod().getReturnType().isInstance(i.getMock()) ? i.getMock() : jdaDefault(i);
        });
    }

    /** JDA mocks answer a RestAction that completes with null, and defaults otherwise. */
    private static Object jdaDefault(InvocationOnMock invocation) throws Throwable {
        Class<?> type = invocation.getMethod().getReturnType();
        // Any method returning some kind of RestAction gets an action that completes with null, so
        // unstubbed Discord calls can be queued or completed without failing.
        return RestAction.class.isAssignableFrom(type) ? action(type, null) : RETURNS_DEFAULTS.answer(invocation);
    }

    @Override
    public void close() throws Exception {
        // The server is shut down first, so the plug-in closes its own connection and worker
        // before the static mock and the second Database connection are released.
        server.shutdown();
        builders.close();
        if (database != null) {
            database.close();
        }
    }
}
