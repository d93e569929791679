/*
 * Stand-in for the database server, for the tests and the example: it speaks native protocol v4 on
 * 127.0.0.1, asks for login with the authenticator it is given, runs the SASL OAUTHBEARER exchange
 * against the tokens a check accepts, and answers SELECTs on system.local with one row and every
 * other SELECT with no rows.
 */
package com.datastax.db.driver.stubs;

import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.type.codec.TypeCodec;
import com.datastax.oss.driver.api.core.type.codec.registry.CodecRegistry;
import com.datastax.oss.driver.internal.core.protocol.ByteBufPrimitiveCodec;
import com.datastax.oss.protocol.internal.Compressor;
import com.datastax.oss.protocol.internal.Frame;
import com.datastax.oss.protocol.internal.FrameCodec;
import com.datastax.oss.protocol.internal.Message;
import com.datastax.oss.protocol.internal.ProtocolConstants;
import com.datastax.oss.protocol.internal.request.AuthResponse;
import com.datastax.oss.protocol.internal.request.Query;
import com.datastax.oss.protocol.internal.response.AuthChallenge;
import com.datastax.oss.protocol.internal.response.AuthSuccess;
import com.datastax.oss.protocol.internal.response.Authenticate;
import com.datastax.oss.protocol.internal.response.Error;
import com.datastax.oss.protocol.internal.response.Ready;
import com.datastax.oss.protocol.internal.response.Supported;
import com.datastax.oss.protocol.internal.response.result.ColumnSpec;
import com.datastax.oss.protocol.internal.response.result.DefaultRows;
import com.datastax.oss.protocol.internal.response.result.RawType;
import com.datastax.oss.protocol.internal.response.result.RowsMetadata;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database server stand-in.
 */
public class DatabaseStub implements AutoCloseable {

    /**
     * The authenticator that asks for OIDC login.
     */
    public static final String OIDC_AUTHENTICATOR = "com.datastax.bdp.cassandra.auth.DseAuthenticator";

    /**
     * The authenticator that lets every connection in without login.
     */
    public static final String NO_LOGIN = "org.apache.cassandra.auth.AllowAllAuthenticator";

    /**
     * The release_version of the system.local row.
     */
    public static final String RELEASE_VERSION = "4.0.11";

    private static final Pattern SYSTEM_LOCAL =
            Pattern.compile("SELECT (.+) FROM system\\.local\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Map<String, Object> localRow = new LinkedHashMap<>();
    private final FrameCodec<ByteBuf> codec =
            FrameCodec.defaultServer(new ByteBufPrimitiveCodec(ByteBufAllocator.DEFAULT), Compressor.none());
    private final String authenticator;
    private final Predicate<String> tokens;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;

    /**
     * Starts the server on the given port (0 for a free one), asking for login with
     * {@code authenticator} and accepting the OAUTHBEARER tokens that {@code tokens} accepts.
     */
    public DatabaseStub(int port, String authenticator, Predicate<String> tokens) throws InterruptedException {
        this.authenticator = authenticator;
        this.tokens = tokens;
        InetAddress address = InetAddress.getLoopbackAddress();
        localRow.put("key", "local");
        localRow.put("cluster_name", "stub");
        localRow.put("data_center", "dc1");
        localRow.put("rack", "rack1");
        localRow.put("release_version", RELEASE_VERSION);
        localRow.put("host_id", UUID.randomUUID());
        localRow.put("schema_version", UUID.randomUUID());
        localRow.put("rpc_address", address);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 5, 4),
                                new SimpleChannelInboundHandler<ByteBuf>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf request) {
                                        reply(ctx, request);
                                    }
                                });
                    }
                })
                .bind(address, port).sync().channel();
    }

    /**
     * The port the server listens on.
     */
    public int port() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * Answers one request frame in a v4 frame on the same stream; a request in another protocol
     * version is refused so that the driver steps down to v4.
     */
    private void reply(ChannelHandlerContext ctx, ByteBuf request) {
        int version = request.getByte(0);
        int streamId = request.getShort(2);
        // A real server accepts more than one protocol version. This stub refuses everything but
        // v4.
        Message response = version == ProtocolConstants.Version.V4
                ? answer(codec.decode(request).message)
                : new Error(ProtocolConstants.ErrorCode.PROTOCOL_ERROR,
                        String.format("Invalid or unsupported protocol version (%d)", version));
        ctx.writeAndFlush(codec.encode(Frame.forResponse(ProtocolConstants.Version.V4, streamId, null,
                Frame.NO_PAYLOAD, Collections.emptyList(), response)));
    }

    /**
     * The response to one request.
     */
    private Message answer(Message request) {
        switch (request.opcode) {
            case ProtocolConstants.Opcode.OPTIONS:
                // Only CQL_VERSION is offered, while a real server's SUPPORTED also lists the
                // compression algorithms it accepts.
                return new Supported(Map.of("CQL_VERSION", List.of("3.4.5")));
            case ProtocolConstants.Opcode.STARTUP:
                return NO_LOGIN.equals(authenticator) ? new Ready() : new Authenticate(authenticator);
            case ProtocolConstants.Opcode.AUTH_RESPONSE:
                String token = StandardCharsets.UTF_8.decode(((AuthResponse) request).token).toString();
                if ("OAUTHBEARER".equals(token)) {
                    return new AuthChallenge(ByteBuffer.wrap("OAUTHBEARER-START".getBytes(StandardCharsets.UTF_8)));
                }
                return tokens.test(token) ? new AuthSuccess(null)
                        : new Error(ProtocolConstants.ErrorCode.AUTH_ERROR, "Invalid or expired access token");
            case ProtocolConstants.Opcode.REGISTER:
                // Nothing is ever pushed after this Ready. A real server sends the topology,
                // status and schema events a client has registered for as they happen.
                return new Ready();
            case ProtocolConstants.Opcode.QUERY:
                return rows(((Query) request).query);
            default:
                // PREPARE, EXECUTE and BATCH end up here as protocol errors, while a real server
                // runs them.
                return new Error(ProtocolConstants.ErrorCode.PROTOCOL_ERROR,
                        String.format("Unsupported request %s", request));
        }
    }

    /**
     * The system.local row with the selected columns in their order, or no rows for any other table.
     */
    private DefaultRows rows(String query) {
        List<ColumnSpec> columns = new ArrayList<>();
        Queue<List<ByteBuffer>> data = new ArrayDeque<>();
        Matcher matcher = SYSTEM_LOCAL.matcher(query.trim());
        if (matcher.matches()) {
            String selected = matcher.group(1).trim();
            List<ByteBuffer> row = new ArrayList<>();
            for (String name : selected.equals("*") ? localRow.keySet() : Arrays.asList(selected.split("\\s*,\\s*"))) {
                Object value = localRow.get(name);
                TypeCodec<Object> type = CodecRegistry.DEFAULT.codecFor(value);
                columns.add(new ColumnSpec("system", "local", name, columns.size(),
                        RawType.PRIMITIVES.get(type.getCqlType().getProtocolCode())));
                row.add(type.encode(value, ProtocolVersion.V4));
            }
            data.add(row);
        }
        // Every other SELECT, including the driver's schema queries, gets an empty result here,
        // unlike a real server, whose system_schema tables always list at least its system
        // keyspaces.
        return new DefaultRows(new RowsMetadata(columns, null, null, null), data);
    }

    /**
     * Stops the server.
     */
    @Override
    public void close() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 0, TimeUnit.SECONDS);
    }
}
