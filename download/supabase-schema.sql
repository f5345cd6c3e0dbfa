-- Main schema of the messenger: profiles, chats, chat_members, messages and the public
-- messenger-media storage bucket. Run it once in the Supabase SQL editor, before
-- sql/supabase_calls.sql. It can be run again: existing tables are kept, policies are replaced.
--
-- The app reads whole tables and filters rows itself; the policies below only keep each
-- signed-in user to the rows they may see or write.

create table if not exists public.profiles (
    id uuid primary key references auth.users (id) on delete cascade,
    email text not null,
    username text unique,
    display_name text not null,
    avatar_url text,
    is_active boolean not null default true,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now()
);

create table if not exists public.chats (
    id uuid primary key default gen_random_uuid(),
    type text not null check (type in ('direct', 'group')),
    title text,
    owner_id uuid not null references public.profiles (id) on delete cascade,
    created_at timestamptz not null default now()
);

create table if not exists public.chat_members (
    chat_id uuid not null references public.chats (id) on delete cascade,
    user_id uuid not null references public.profiles (id) on delete cascade,
    role text not null default 'member' check (role in ('owner', 'member')),
    created_at timestamptz not null default now(),
    primary key (chat_id, user_id)
);

create table if not exists public.messages (
    id bigint generated always as identity primary key,
    chat_id uuid not null references public.chats (id) on delete cascade,
    sender_id uuid not null references public.profiles (id) on delete cascade,
    type text not null default 'text' check (type in ('text', 'file', 'voice', 'system')),
    body text,
    metadata jsonb not null default '{}'::jsonb,
    created_at timestamptz not null default now()
);

create index if not exists messages_chat_id_created_at_idx on public.messages (chat_id, created_at);

alter table public.profiles enable row level security;
alter table public.chats enable row level security;
alter table public.chat_members enable row level security;
alter table public.messages enable row level security;

-- Profiles: everyone signed in may read them (search by @username); each user writes only their own.
drop policy if exists "profiles_select" on public.profiles;
create policy "profiles_select" on public.profiles
    for select to authenticated using (true);
drop policy if exists "profiles_insert_own" on public.profiles;
create policy "profiles_insert_own" on public.profiles
    for insert to authenticated with check (id = auth.uid());
drop policy if exists "profiles_update_own" on public.profiles;
create policy "profiles_update_own" on public.profiles
    for update to authenticated using (id = auth.uid()) with check (id = auth.uid());

-- Chat members: readable by everyone signed in (the app needs the other members of its chats);
-- rows are added by the chat's owner, who creates the chat together with all its members.
drop policy if exists "chat_members_select" on public.chat_members;
create policy "chat_members_select" on public.chat_members
    for select to authenticated using (true);
drop policy if exists "chat_members_insert_by_owner" on public.chat_members;
create policy "chat_members_insert_by_owner" on public.chat_members
    for insert to authenticated with check (
        exists (select 1 from public.chats c where c.id = chat_members.chat_id and c.owner_id = auth.uid())
    );

-- Chats: visible to their owner and members; created by the signed-in user as owner.
drop policy if exists "chats_select_member" on public.chats;
create policy "chats_select_member" on public.chats
    for select to authenticated using (
        owner_id = auth.uid()
        or exists (select 1 from public.chat_members m where m.chat_id = chats.id and m.user_id = auth.uid())
    );
drop policy if exists "chats_insert_own" on public.chats;
create policy "chats_insert_own" on public.chats
    for insert to authenticated with check (owner_id = auth.uid());

-- Messages: read and sent by the chat's members only, each as themselves.
drop policy if exists "messages_select_member" on public.messages;
create policy "messages_select_member" on public.messages
    for select to authenticated using (
        exists (select 1 from public.chat_members m where m.chat_id = messages.chat_id and m.user_id = auth.uid())
    );
drop policy if exists "messages_insert_member" on public.messages;
create policy "messages_insert_member" on public.messages
    for insert to authenticated with check (
        sender_id = auth.uid()
        and exists (select 1 from public.chat_members m where m.chat_id = messages.chat_id and m.user_id = auth.uid())
    );

-- Storage: a public bucket (the app links files by public URL); each user uploads under a folder
-- named by their user id, as in "<user id>/<chat id>/<file>" and "<user id>/avatar/<file>".
insert into storage.buckets (id, name, public)
values ('messenger-media', 'messenger-media', true)
on conflict (id) do nothing;

drop policy if exists "messenger_media_select" on storage.objects;
create policy "messenger_media_select" on storage.objects
    for select to authenticated using (bucket_id = 'messenger-media');
drop policy if exists "messenger_media_insert_own" on storage.objects;
create policy "messenger_media_insert_own" on storage.objects
    for insert to authenticated with check (
        bucket_id = 'messenger-media' and (storage.foldername(name))[1] = auth.uid()::text
    );
-- Avatar uploads overwrite (upsert), which needs update as well.
drop policy if exists "messenger_media_update_own" on storage.objects;
create policy "messenger_media_update_own" on storage.objects
    for update to authenticated using (
        bucket_id = 'messenger-media' and (storage.foldername(name))[1] = auth.uid()::text
    );
